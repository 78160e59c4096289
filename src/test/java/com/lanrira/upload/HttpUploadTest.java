package com.lanrira.upload;

import static com.lanrira.upload.AppletDriver.assertSameBytes;
import static com.lanrira.upload.AppletDriver.file;
import static com.lanrira.upload.AppletDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import server.UploadServer;

@Timeout(60)
public class HttpUploadTest {
    @TempDir
    File dir;
    AppletDriver driver;

    @AfterEach
    void closeApplet() {
        if (driver != null) {
            driver.close();
        }
    }

    @Test
    void pastedFilesReachTheServerAndItsPageFillsThePane() throws Exception {
        File saved = new File(dir, "saved");
        saved.mkdir();
        File a = file(dir, "photo.jpg", 30000);
        File b = file(dir, "notes.txt", 1234);
        UploadServer server = new UploadServer(0, saved, null, null);
        server.start();
        try {
            driver = new AppletDriver(dir, "com.lanrira.upload.ThinImageUpload",
                    Map.of("url", "http://127.0.0.1:" + server.getPort() + "/upload", "message", "Drop here"), null);
            assertTrue(driver.paneText().contains("Drop here"));
            driver.paste(List.of(a, b));
            waitFor(() -> driver.paneText().contains("Upload received"), 20000);
            assertTrue(driver.paneText().contains("photo.jpg: 30000 bytes"));
            assertSameBytes(a, new File(saved, "photo.jpg"));
            assertSameBytes(b, new File(saved, "notes.txt"));
        } finally {
            server.close();
        }
    }

    /**
     * A server that keeps the request it was sent: the body is Content-Length bytes, and no byte
     * may follow it. It answers in chunks.
     */
    @Test
    void requestCarriesParentFilesAndTextFieldsAndTheAnswerIsShown() throws Exception {
        File a = file(dir, "a.png", 5000);
        File b = file(dir, "b.png", 7000);
        String[] request = new String[2];
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread serverThread = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    InputStream in = s.getInputStream();
                    String[] read = AppletDriver.readRequest(in);
                    Thread.sleep(300);
                    request[0] = read[0];
                    request[1] = read[1] + (in.available() > 0 ? "[EXTRA]" : "");
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: text/html\r\n\r\n"
                            + "6\r\nStored\r\n6\r\n files\r\n0\r\n\r\n").getBytes());
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            serverThread.start();
            Properties props = new Properties();
            props.setProperty("jsnotify", "yes");
            props.setProperty("external_redir", "http://127.0.0.1:" + listener.getLocalPort() + "/done");
            props.setProperty("external_target", "_top");
            props.setProperty("redirect_delay", "0");
            driver = new AppletDriver(dir, "com.lanrira.upload.ThinImageUpload",
                    Map.of("url", "http://127.0.0.1:" + listener.getLocalPort() + "/upload"), props);
            driver.applet.jsAddTextField("caption", "hôliday");
            driver.paste(List.of(a, b));
            waitFor(() -> AppletDriver.printed().contains("/done _top"), 20000);
        }
        assertTrue(request[0].startsWith("POST /upload?"));
        String boundary = request[0].replaceAll("(?s).*boundary=(\\S+)\r\n.*", "$1");
        String body = request[1];
        assertTrue(body.endsWith("--" + boundary + "--\r\n\r\n"), "Content-Length covers the body, no byte after it");
        assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userfile_parent\"\r\n\r\n"
                + dir.getAbsolutePath() + "\r\n"));
        // The field goes out in the bytes of the default charset, and Content-Length counts them.
        String caption = new String("hôliday".getBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"caption\"\r\n\r\n" + caption + "\r\n--" + boundary));
        assertTrue(body.contains("name=\"userfile[0]\"; filename=\"" + a.getAbsolutePath() + "\""));
        assertTrue(body.contains("name=\"userfile[1]\"; filename=\"" + b.getAbsolutePath() + "\""));
        assertTrue(body.contains("Content-Type: image/png\r\nContent-Length: 7000\r\n\r\n"
                + new String(Files.readAllBytes(b.toPath()), StandardCharsets.ISO_8859_1) + "\r\n--" + boundary));
        assertEquals("Stored files", driver.paneText().replaceAll("(?s).*<body>\\s*(.*?)\\s*</body>.*", "$1"));
        assertTrue(AppletDriver.printed().contains("showDocument javascript:uploadCompleted();"));
    }
}
