/*
 * Drives FTPPosterPlus and FTPPoster uploads against an in-process FtpTestServer and checks the
 * stored files, the returned TransferEvent message and the poster's byte count. Each test builds
 * home folders under the JUnit temp folder and starts a server with users rooted there. It then
 * posts through AppletDriver.post with properties whose url carries the server's port and optional
 * user info. The last test instead scripts a raw socket to check how FTPConnection reads
 * multi-line replies and picks the listing layout from the greeting. The server is stopped after
 * each test that started one, and the poster field is replaced whenever an upload needs a fresh
 * one.
 */
package com.sylaza.dnd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrira.upload.AppletDriver;
import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.net.DosListingEntry;
import com.sylaza.net.FtpListingEntry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * FTPPosterPlus over FTPConnection, given its settings and files as DNDPlus gives them.
 */
@Timeout(60)
public class FtpPosterTest {
    @TempDir
    File dir;
    /**
     * Set only by tests that start a server; it stays null in the scripted-socket test, which is
     * why stop checks for null.
     */
    FtpTestServer server;
    FTPPoster poster = new FTPPosterPlus();

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Makes a subfolder of the temp folder to serve as an FTP home; the result of mkdir is
     * ignored, so a name already made is simply reused.
     */
    File home(String name) {
        File home = new File(dir, name);
        home.mkdir();
        return home;
    }

    File file(String name, int size) throws Exception {
        return AppletDriver.file(dir, name, size);
    }

    /**
     * The url property is overwritten on the given Properties, so one Properties object can carry
     * other settings across uploads to different servers.
     */
    TransferEvent upload(String url, Properties props, File... files) throws Exception {
        props.setProperty("url", url);
        return AppletDriver.post(poster, props, Arrays.asList(files));
    }

    String url(String userInfo) {
        return "ftp://" + userInfo + "127.0.0.1:" + server.port + "/";
    }

    @Test
    void resumeAppendsTheRestOfAShorterCopyAndSkipsAnEqualOne() throws Exception {
        File home = home("home");
        server = new FtpTestServer().user("alice", "secret", home, true).start();
        File big = file("big.bin", 90000);
        File same = file("same.bin", 500);
        byte[] bytes = Files.readAllBytes(big.toPath());
        // The server copy holds the first 40000 of the 90000 bytes, so a resume has to append the
        // remaining 50000.
        Files.write(new File(home, "big.bin").toPath(), Arrays.copyOf(bytes, 40000));
        byte[] other = new byte[500];
        // The server copy of same.bin has the local length, 500, but different bytes, so its
        // content shows whether it was overwritten.
        Files.write(new File(home, "same.bin").toPath(), other);
        Properties props = new Properties();
        props.setProperty("resumable", "yes");
        assertTrue(upload(url("alice:secret@"), props, big, same).getMessage().contains("90000"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(home, "big.bin").toPath()));
        assertArrayEquals(other, Files.readAllBytes(new File(home, "same.bin").toPath()), "an equal length is skipped");
        // bytesWritten also counts the QUIT command and its CRLF, six bytes. What remains, 90500,
        // is the full length of both files, although only 50000 bytes of big.bin need sending and
        // same.bin is skipped.
        assertEquals(90500, poster.bytesWritten - "quit".length() - 2);

        // Truncated again so that the plain FTPPoster starts from the same 40000-byte copy.
        Files.write(new File(home, "big.bin").toPath(), Arrays.copyOf(bytes, 40000));
        poster = new FTPPoster();
        upload(url("alice:secret@"), props, big);
        assertArrayEquals(bytes, Files.readAllBytes(new File(home, "big.bin").toPath()), "FTPPoster resumes alike");
    }

    @Test
    void loginTriesTheDecodedUserInfoThenAnonymousThenThePrompt() throws Exception {
        File home = home("home");
        File anonymousHome = home("anonymous");
        // The first user name holds '@', which has to arrive percent-encoded in the URL. The
        // anonymous user has an empty password and its own home, so the folder where a.txt lands
        // shows which login succeeded.
        server = new FtpTestServer().user("ann@example", "pw", home, true)
                .user("anonymous", "", anonymousHome, true).start();
        File f = file("a.txt", 100);
        // %40 decodes to '@', so this login works only if the poster decodes the user info before
        // sending it.
        assertTrue(upload(url("ann%40example:pw@"), new Properties(), f).getMessage().contains("a.txt"));
        assertTrue(new File(home, "a.txt").exists());

        poster = new FTPPosterPlus();
        // There is no user info here, so the upload can only succeed through the anonymous
        // account.
        assertTrue(upload(url(""), new Properties(), f).getMessage().contains("a.txt"));
        assertTrue(new File(anonymousHome, "a.txt").exists());

        server.stop();
        File promptHome = home("prompt");
        // This server has no anonymous user, so both the URL login and the anonymous login fail
        // and the poster has to fall back to its login dialog.
        server = new FtpTestServer().user("bob", "pw", promptHome, true).start();
        poster = new FTPPosterPlus();
        String host = "127.0.0.1:" + server.port + "/";
        Thread answer = new Thread(() -> {
            try {
                AppletDriver.answerDialog(JOptionPane.OK_OPTION, 15000, () -> {
                    poster.txt_host.setText(host);
                    poster.txt_user.setText("bob");
                    poster.txt_pass.setText("pw");
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        assertTrue(upload(url(""), new Properties(), f).getMessage().contains("a.txt"));
        assertTrue(new File(promptHome, "a.txt").exists());
    }

    @Test
    void activeModeStoresTheFile() throws Exception {
        File home = home("home");
        server = new FtpTestServer().user("alice", "secret", home, true).start();
        File f = file("active.bin", 3000);
        Properties props = new Properties();
        // In active mode the server connects back to the client for the data transfer, instead of
        // the client connecting out to the server.
        props.setProperty("ftp_mode", "active");
        assertTrue(upload(url("alice:secret@"), props, f).getMessage().contains("active.bin"));
        AppletDriver.assertSameBytes(f, new File(home, "active.bin"));
    }

    @Test
    void refusedStorStopsTheBatchAndShowsTheServersReply() throws Exception {
        File home = home("home");
        // Passing write as false leaves reader without WritePermission, so the server refuses its
        // uploads.
        server = new FtpTestServer().user("reader", "pw", home, false).start();
        // Started before the upload so that the error dialog the poster shows is closed and its
        // text captured, rather than blocking the test.
        CompletableFuture<String> shown = AppletDriver.closeDialogLater();
        upload(url("reader:pw@"), new Properties(), file("a.txt", 10), file("b.txt", 10));
        assertTrue(shown.get().startsWith("550"), shown.get());
        // The empty home shows that neither file was stored.
        assertEquals(0, home.list().length);
    }

    /** A scripted server: multi-line replies are read whole and the greeting names the server. */
    @Test
    void multiLineRepliesAreReadWhole() throws Exception {
        // Port 0 on the loopback address gives a free local port; a backlog of 1 is enough for the
        // single connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread script = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    OutputStream out = s.getOutputStream();
                    InputStream in = s.getInputStream();
                    // Each multi-line reply marks every line but the last with a hyphen after the
                    // code. The readLine calls between replies wait for the client's next command
                    // line, so no reply is sent early.
                    out.write("220-Welcome\r\n220-rules apply\r\n220 Microsoft FTP Service\r\n".getBytes());
                    readLine(in);
                    out.write("331 Password required\r\n".getBytes());
                    readLine(in);
                    out.write("230-Hello\r\n230-Second line\r\n230 Logged in\r\n".getBytes());
                    readLine(in);
                    out.write("211-Features:\r\n211-SIZE\r\n211 End\r\n".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            script.start();
            FTPConnection connection = new FTPConnection();
            connection.setLocation(new URL("ftp://127.0.0.1:" + listener.getLocalPort() + "/"));
            connection.openConnection();
            // The greeting has been read by the time initStream returns, which the layout check
            // below relies on.
            connection.initStream();
            // The greeting names Microsoft, so listings are read in the DOS layout.
            try {
                FtpListingEntry entry = FtpListingEntry.parse("12-12-26  04:40PM       <DIR>          Photos");
                assertTrue(entry instanceof DosListingEntry);
                assertTrue(entry.getAttributes().isDir());
            } finally {
                // The detected server type is shared state, so it is set back to Unix even if an
                // assertion fails, keeping later tests on the Unix layout.
                FtpListingEntry.detectServerType("*nix");
            }
            assertTrue(connection.login("user", "pw"));
            // welcome has to hold the middle line of the 230 reply, not just its closing line.
            assertTrue(connection.welcome.contains("Second line"));
            connection.writeln("FEAT");
            assertTrue(connection.check_reply("211"));
            // getLastMessage has to keep the body of the multi-line reply as well as its closing
            // line.
            assertTrue(connection.getLastMessage().contains("SIZE") && connection.getLastMessage().contains("End"));
        }
    }

    /**
     * Discards bytes up to and including the next LF, or stops at end of stream; the text of the
     * line is not needed.
     */
    static void readLine(InputStream in) throws Exception {
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
        }
    }
}
