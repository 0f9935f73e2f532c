/*
 * The chat module's XMPP server, which can't be had: it hands on to the served Apache Vysper
 * (vysper-core 0.7), run in-process on 127.0.0.1 with in-memory accounts and no TLS. ChatApiServer
 * adds an account for each user it knows and names this server's host and port in its command
 * settings, so the module's ChatConnector (Smack) logs in here, over STARTTLS with a throwaway
 * certificate that this JVM is told to trust.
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

public class ChatXmppServer {

    public final String domain;
    public final int port;
    private final XMPPServer server;
    private final AccountManagement accounts;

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
        server.setTLSCertificateInfo(new ByteArrayInputStream(selfSignedKeyStore(domain)), "umodule");
        server.start();
    }

    public void addAccount(String name, String password) throws Exception {
        accounts.addUser(EntityImpl.parse(name + "@" + domain), password);
    }

    public void stop() {
        server.stop();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Vysper speaks to clients only over STARTTLS: keytool makes a throwaway certificate for the
     * domain, and this JVM is told to trust it (the client checks the domain against it).
     */
    private static byte[] selfSignedKeyStore(String domain) throws Exception {
        File dir = Files.createTempDirectory("umodule-xmpp").toFile();
        File ks = new File(dir, "tls.jks");
        ks.deleteOnExit();
        dir.deleteOnExit();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "umodule", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + domain, "-ext", "SAN=dns:" + domain, "-validity", "2", "-storetype", "JKS", "-keystore", ks.getPath(),
                "-storepass", "umodule", "-keypass", "umodule").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "umodule");
        return Files.readAllBytes(ks.toPath());
    }
}
