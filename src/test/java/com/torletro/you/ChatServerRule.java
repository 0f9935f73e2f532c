package com.torletro.you;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.stub.BcApiServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.you.chat.ChatConnector;
import com.torletro.you.stub.ChatApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The stand-in servers as the start command runs them: the beauty-circle API, whose init document
 * names the chat API, and the chat API with its XMPP server, whose certificate is installed where
 * the platform's TLS looks. Users sign up on the beauty circle. After the test the account signs
 * out and the servers stop.
 */
public class ChatServerRule extends ExternalResource {
    public BcApiServer bc;
    public ChatApiServer server;
    public Application app;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bc = new BcApiServer().start();
        System.setProperty(ApiClient.ServerNameProvider.URL_PROPERTY, bc.getBaseUrl());
        server = new ChatApiServer(0, bc.getBaseUrl());
        bc.chatUrl = server.baseUrl();
        server.xmpp.installTrust();
    }

    /**
     * A user who signed up on the beauty circle and used the chat before, on another device.
     */
    public ChatApiServer.User user(String name) throws Exception {
        return server.user(bc.createAccount(name + "@example.com", "secret1"));
    }

    /**
     * Signs up on the beauty circle and signs in on this device through the login link that the
     * sign-up page ends on, which starts the chat module; waits until its chat is connected.
     */
    public ChatApiServer.User signIn(String name) throws Exception {
        String token = bc.createAccount(name + "@example.com", "secret1");
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://login/" + token))).setup();
        awaitChat(token);
        return server.user(token);
    }

    /**
     * Waits until the started module's chat is connected. The stand-in server now and then loses a
     * reply while signing in under load (ChatXmppServer): the connector is asked again, as an
     * opening chat screen asks it (ForwardActivity.initServices), until the sign-in holds.
     */
    public static void awaitChat(String token) throws Exception {
        UmoduleControllerTest.await(() -> ChatConnector.getInstance().isEnabled());
        for (int i = 0; i < 3 && !ChatConnector.getInstance().isConnected(); i++) {
            AtomicReference<Boolean> tried = new AtomicReference<>();
            ChatConnector.getInstance().connect(AppSession.getInstance().getChatAccount(), token, false, tried::set);
            UmoduleControllerTest.await(() -> tried.get() != null);
        }
        assertTrue(ChatConnector.getInstance().isConnected());
    }

    @Override
    protected void after() {
        AccountManager.clearAccount();
        MessageManager.getInstance().clear();
        server.stop();
        bc.stop();
        System.clearProperty(ApiClient.ServerNameProvider.URL_PROPERTY);
    }
}
