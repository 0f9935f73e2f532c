/*
 * The chat module's XMPP server, which can't be had: it hands on to the served Apache Vysper
 * (vysper-core 0.7), run in-process on 127.0.0.1 with in-memory accounts. ChatApiServer
 * adds an account for each user it knows and names this server's host and port in its command
 * settings, so the module's ChatConnector (Smack) logs in here, over STARTTLS with a throwaway
 * certificate (clientSslContext trusts it). Vysper's TLS layer (MINA 2.0.2) now and then loses a
 * reply while a client signs in, most often when data comes with a TLS 1.3 Finished: clients here
 * speak TLS 1.2, and a sign-in that gets no answer is tried again.
 */
package com.torletro.you.stub;

import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.mina.TCPEndpoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ChatXmppServer {

    public final String domain;
    public final int port;
    private final XMPPServer server;
    private final AccountManagement accounts;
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
        StorageProviderRegistry registry = new MemoryStorageProviderRegistry();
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
    }

    /**
     * A TLS 1.2 context that trusts this server's certificate, for the clients (ChatConnector.setSslContext).
     */
    public SSLContext clientSslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new ByteArrayInputStream(keyStore), "umodule".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, tmf.getTrustManagers(), new SecureRandom());
        return context;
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
