/*
 * Runs a TLS UploadServer on a freshly generated key pair and posts to it with PosterPlus, letting
 * the javax.net.ssl trust store properties decide whether its certificate is accepted. Setup makes
 * the server's key store and matching trust store with the JDK keytool, starts the server on a
 * free port, and sets the store password and type. Each test then points javax.net.ssl.trustStore
 * at the store it needs, and that property is cleared afterwards. One test routes the request
 * through a scripted CONNECT proxy; another uses a trust store holding only an unrelated
 * certificate.
 */
package com.sylaza.dnd.https;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrira.upload.AppletDriver;
import com.sylaza.dnd.PosterPlus;
import com.sylaza.dnd.events.TransferEvent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import server.UploadServer;

/**
 * PosterPlus over HTTPSConnection, whose DNDTrustManager trusts what javax.net.ssl.trustStore
 * holds.
 */
@Timeout(60)
public class HttpsUploadTest {
    @TempDir
    File dir;
    UploadServer server;
    File saved;

    /**
     * Runs the keytool of the running JDK inside dir, so the relative store and certificate names
     * land there. Its output goes to the console, and a non-zero exit fails the test.
     */
    static void keytool(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    /** A key pair in NAME.p12 and a trust store NAME-trust.p12 that holds its certificate. */
    static File certificate(File dir, String name) throws Exception {
        keytool(dir, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-validity", "2",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", name + ".p12",
                "-storepass", "secret", "-keypass", "secret");
        // The exported certificate is imported as a trusted entry into NAME-trust.p12, the file
        // returned below.
        keytool(dir, "-exportcert", "-alias", name, "-keystore", name + ".p12", "-storepass", "secret", "-file", name + ".cer");
        keytool(dir, "-importcert", "-noprompt", "-alias", name, "-file", name + ".cer", "-storetype", "PKCS12",
                "-keystore", name + "-trust.p12", "-storepass", "secret");
        return new File(dir, name + "-trust.p12");
    }

    @BeforeEach
    void startServer() throws Exception {
        certificate(dir, "server");
        saved = new File(dir, "saved");
        saved.mkdir();
        // Port 0 lets the server take a free port, which getPort reads back.
        server = new UploadServer(0, saved, new File(dir, "server.p12").getPath(), "secret");
        server.start();
        // Password and type suit every trust store that certificate makes, so only the store
        // itself differs from test to test.
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
        // Cleared so that the next test chooses its own trust store.
        System.clearProperty("javax.net.ssl.trustStore");
    }

    TransferEvent upload(File file) throws Exception {
        Properties props = new Properties();
        props.setProperty("url", "https://127.0.0.1:" + server.getPort() + "/upload");
        return AppletDriver.post(new PosterPlus(), props, List.of(file));
    }

    @Test
    void trustedCertificateUploads() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "server-trust.p12").getPath());
        File f = new File(dir, "secure.bin");
        Files.write(f.toPath(), new byte[] {1, 2, 3, 4, 5});
        // The expected text is the server's reply naming the saved file and its five bytes.
        assertTrue(upload(f).getMessage().contains("secure.bin: 5 bytes"));
        AppletDriver.assertSameBytes(f, new File(saved, "secure.bin"));
    }

    /**
     * A proxy that answers CONNECT with its status line and, a moment later, a header and the
     * blank line, then relays the tunnel to the server.
     */
    @Test
    void aProxyTunnelCarriesTheRequest() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "server-trust.p12").getPath());
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread proxy = new Thread(() -> {
                try (Socket client = listener.accept();
                        Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    // Consumes the CONNECT request up to its blank line.
                    while (!readLine(in).isEmpty()) {
                    }
                    // The status line and the rest of the reply go out 300 ms apart, so the client
                    // has to read the reply through its blank line across two reads before
                    // starting TLS.
                    out.write("HTTP/1.1 200 Connection established\r\n".getBytes());
                    out.flush();
                    Thread.sleep(300);
                    out.write("Proxy-Agent: test\r\n\r\n".getBytes());
                    out.flush();
                    // One thread copies client bytes to the server while this thread copies server
                    // bytes back, relaying the TLS session in both directions.
                    new Thread(() -> {
                        try {
                            in.transferTo(target.getOutputStream());
                        } catch (Exception e) {
                        }
                    }).start();
                    target.getInputStream().transferTo(out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            proxy.start();
            HTTPSConnection connection = new HTTPSConnection("https://127.0.0.1:" + server.getPort() + "/upload");
            connection.setProxyHost("127.0.0.1");
            connection.setProxyPort(listener.getLocalPort());
            connection.openConnection();
            connection.initStream();
            // An empty POST with no multipart body, so the server answers with the page asking for
            // one, read back through the tunnel.
            connection.addHeader("Content-Length: 0");
            connection.endWrite();
            connection.getHeaders();
            String page = (String) connection.getContent();
            assertTrue(page.contains("A multipart/form-data POST is expected."), page);
        }
    }

    /**
     * Returns a line without its LF and trimmed of the CR. It is empty for a blank line or at end
     * of stream, and either one ends the header loop above.
     */
    static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    @Test
    void untrustedCertificateIsRefused() throws Exception {
        // The trust store holds only the newly made "other" certificate, so the server's
        // certificate can't be verified.
        System.setProperty("javax.net.ssl.trustStore", certificate(dir, "other").getPath());
        File f = new File(dir, "secure.bin");
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        CompletableFuture<String> shown = AppletDriver.closeDialogLater();
        // A failed handshake leaves the message null and shows the exception in a dialog, whose
        // text the future captures.
        assertNull(upload(f).getMessage());
        assertTrue(shown.get().contains("SSLHandshakeException"), shown.get());
        assertFalse(new File(saved, "secure.bin").exists());
    }
}
