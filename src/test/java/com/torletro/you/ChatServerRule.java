package com.torletro.you;

import android.app.Application;

import com.pf.common.PfCommon;
import com.torletro.you.stub.ChatApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.security.Provider;
import java.security.Security;
import java.util.Collections;

/**
 * The stand-in chat API and XMPP server with alice (tokA) and bob (tokB); after the test the module
 * logs out and the server stops.
 */
public class ChatServerRule extends ExternalResource {
    public ChatApiServer server;
    public Application app;
    private Provider conscrypt;

    @Override
    protected void before() throws Exception {
        // Vysper's TLS (MINA's SslFilter) stalls on Conscrypt's engine, which Robolectric puts
        // first: the JVM's own TLS serves both ends here.
        conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        app = RuntimeEnvironment.getApplication();
        PfCommon.init(app, Collections.<String>emptyList());
        server = new ChatApiServer(0);
        server.addUser("tokA", 1, "alice");
        server.addUser("tokB", 2, "bob");
    }

    @Override
    protected void after() {
        UmoduleController.logout();
        MessageManager.getInstance().clear();
        server.stop();
        if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
    }
}
