/*
 * The chat module's XMPP server, which can't be had: it hands on to the served Apache Vysper
 * (vysper-core 0.7), run in-process on 127.0.0.1 with in-memory accounts and offline storage (xep0160:
 * a message to a user signed in nowhere waits for the user's next sign-in), and its multi-user-chat
 * module (xep0045-muc 0.7) on conference.<domain>, where ChatApiServer makes a members-only room for
 * each group chat. ChatApiServer adds an account for each user it knows and names this server's host
 * and port in its command settings, so the module's ChatConnector (Smack) logs in here, over STARTTLS
 * with a throwaway certificate. A device trusts it once it is installed among its trusted
 * certificates: installTrust does so for this JVM (the start command and the tests call it), where
 * the platform's TLS looks (the JVM's own: robolectric.properties turns Robolectric's Conscrypt off,
 * as the JVM's TLS fails under it). Vysper's TLS layer (MINA 2.0.2) now and then loses a reply after
 * a TLS 1.3 Finished, so the server speaks TLS 1.2; a sign-in that gets no answer is tried again.
 * Vysper hands each stanza it reads, and each it relays, to a thread of a pool: of two messages sent
 * back to back the second could arrive (or wait offline) first. A server keeps the order of what one
 * sends another (RFC 6120 10.1), so here each of these two stages runs on one thread.
 */
package com.torletro.you.stub;

import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.mina.TCPEndpoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ChatXmppServer {

    public final String domain;
    public final int port;
    private final XMPPServer server;
    private final AccountManagement accounts;
    private final Conference conference = new Conference("rooms");
    private final byte[] keyStore;
    /**
     * One certificate a domain for the whole JVM: keytool runs once.
     */
    private static final java.util.Map<String, byte[]> keyStores = new java.util.HashMap<>();

    /**
     * Starts the server for the domain on a free port (or the given one, when positive).
     */
    public ChatXmppServer(String domain, int port) throws Exception {
        this.domain = domain;
        this.port = port > 0 ? port : freePort();
        MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
        registry.add(new MemoryOfflineStorageProvider());
        accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
        server = new XMPPServer(domain);
        server.setStorageProviderRegistry(registry);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(this.port);
        server.addEndpoint(endpoint);
        synchronized (keyStores) {
            if (!keyStores.containsKey(domain)) keyStores.put(domain, selfSignedKeyStore(domain));
            keyStore = keyStores.get(domain);
        }
        server.setTLSCertificateInfo(new ByteArrayInputStream(keyStore), "umodule");
        server.start();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore("umodule"), "umodule".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(kmf.getKeyManagers(), null, null);
        DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) server.getServerRuntimeContext();
        context.setTlsContextFactory(() -> tls12(tls));
        oneThread(QueuedStanzaProcessor.class, context.getStanzaProcessor());
        oneThread(DeliveringInternalInboundStanzaRelay.class, field(StanzaRelayBroker.class, "internalRelay").get(context.getStanzaRelay()));
        server.addModule(new MUCModule("conference", conference));
    }

    /**
     * Sets one thread for the stanzas a stage of Vysper works on (its executor, a pool).
     */
    private static void oneThread(Class<?> stage, Object instance) throws Exception {
        field(stage, "executor").set(instance, Executors.newSingleThreadExecutor());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Installs this server's certificate among the JVM's trusted ones (its default trust store
     * with the certificate added), as on a device that has it installed.
     */
    public synchronized void installTrust() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "umodule-trust-" + ProcessHandle.current().pid() + ".jks");
        KeyStore trust = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            trust.load(in, "changeit".toCharArray());
        }
        trust.setCertificateEntry("umodule-" + domain, keyStore("umodule").getCertificate("umodule"));
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        file.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Makes the members-only room of a group chat, its members' accounts members of it.
     */
    public void createRoom(String jid, List<String> members) {
        Room room = conference.createRoom(EntityImpl.parseUnchecked(jid), jid, RoomType.MembersOnly, RoomType.NonAnonymous);
        for (String member : members) room.getAffiliations().add(EntityImpl.parseUnchecked(member), Affiliation.Member);
    }

    /**
     * The server's TLS context, whose engines speak TLS 1.2 only.
     */
    private static SSLContext tls12(SSLContext tls) {
        return new SSLContext(new SSLContextSpi() {
            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return tls.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return tls.getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return engineCreateSSLEngine(null, -1);
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                SSLEngine engine = tls.createSSLEngine(host, port);
                engine.setEnabledProtocols(new String[]{"TLSv1.2"});
                return engine;
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return tls.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return tls.getClientSessionContext();
            }
        }, tls.getProvider(), "TLSv1.2") {
        };
    }

    private KeyStore keyStore(String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new ByteArrayInputStream(keyStore), password.toCharArray());
        return ks;
    }

    public void addAccount(String name, String password) throws Exception {
        accounts.addUser(EntityImpl.parse(name + "@" + domain), password);
    }

    /**
     * Stops the server; MINA's unbind can block for long, so this waits at most three seconds.
     */
    public void stop() {
        Thread stopper = new Thread(server::stop, "xmpp-stop");
        stopper.setDaemon(true);
        stopper.start();
        try {
            stopper.join(3000);
        } catch (InterruptedException ignored) {
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Vysper speaks to clients only over STARTTLS: keytool makes a throwaway certificate for the
     * domain (the client checks the domain against it).
     */
    private static byte[] selfSignedKeyStore(String domain) throws Exception {
        File dir = Files.createTempDirectory("umodule-xmpp").toFile();
        File ks = new File(dir, "tls.jks");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "umodule", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + domain, "-ext", "SAN=dns:" + domain, "-validity", "2", "-storetype", "JKS", "-keystore", ks.getPath(),
                "-storepass", "umodule", "-keypass", "umodule").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            return Files.readAllBytes(ks.toPath());
        } finally {
            ks.delete();
            dir.delete();
        }
    }
}
