/*
 * Posts a file with PosterPlus to a one-shot socket server and checks that the message in the
 * returned TransferEvent is the decoded body of the final response. It then checks PosterBase's
 * copy loop and its upload-name rule directly.
 */
package com.sylaza.dnd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrira.upload.AppletDriver;
import com.sylaza.net.ProgressMonitorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * PosterPlus over HTTPConnection against a scripted server, and the rules PosterBase sends by.
 */
@Timeout(60)
public class HttpPosterTest {
    @TempDir
    File dir;

    /** The server answers 100 Continue and then, in the same write, a chunked UTF-8 page. */
    @Test
    void theFinalAnswerAfterContinueIsReadWholeInUtf8Chunks() throws Exception {
        String first = "Grüße ";
        String second = "\uD83D\uDE00 done";
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    AppletDriver.readRequest(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    // One write holds both responses, so the client must get past the interim 100
                    // response already in its buffer to reach the 200 headers and the chunked
                    // body. The zero-size chunk and the blank line end that body.
                    out.write(("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + chunk(first) + chunk(second) + "0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.start();
            Properties props = new Properties();
            props.setProperty("url", "http://127.0.0.1:" + listener.getLocalPort() + "/upload");
            File f = AppletDriver.file(dir, "a.bin", 3000);
            // Equality, not containment, shows that both chunks were joined and decoded as UTF-8,
            // with nothing else from the stream mixed in.
            assertEquals(first + second, AppletDriver.post(new PosterPlus(), props, List.of(f)).getMessage());
        }
    }

    /**
     * The chunk size is the UTF-8 byte count in hex, not the char count. "Grüße " is 6 chars but 8
     * bytes, giving "8"; the surrogate pair plus " done" is 4 + 5 = 9 bytes, giving "9".
     */
    static String chunk(String text) {
        return Integer.toHexString(text.getBytes(StandardCharsets.UTF_8).length) + "\r\n" + text + "\r\n";
    }

    @Test
    void aStreamIsSentWholeThroughShortReadsAndANameLosesOnlyALeadingTempFolder() throws Exception {
        PosterBase poster = new PosterBase();
        poster.setMonitor(new ProgressMonitorImpl());
        byte[] data = new byte[20000];
        // Seeded, so data is the same on every run.
        new Random(1).nextBytes(data);
        // Each read returns at most 100 bytes, so the 20000 bytes take at least 200 reads and
        // sendFile must keep reading until end of stream.
        InputStream trickle = new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        poster.sendFile(trickle, out);
        assertArrayEquals(data, out.toByteArray());

        // Only a leading match of the temp folder is cut. "/tmp/up/a/b.jpg" becomes "/a/b.jpg",
        // while "/home/u/tmp/up/c.jpg" holds the folder further in and is kept whole.
        poster.setTmpdir("/tmp/up");
        assertEquals("/a/b.jpg", poster.makeFileName(new File("/tmp/up/a/b.jpg")));
        assertEquals("/home/u/tmp/up/c.jpg", poster.makeFileName(new File("/home/u/tmp/up/c.jpg")));
    }
}
