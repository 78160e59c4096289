package com.lanrira.upload;

import static com.lanrira.upload.AppletDriver.assertSameBytes;
import static com.lanrira.upload.AppletDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylaza.dnd.FtpTestServer;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
public class FtpUploadTest {
    @TempDir
    File dir;

    @Test
    void pastedFilesAndFolderLandOnTheFtpServerAndTheListingFillsThePane() throws Exception {
        File home = new File(dir, "home");
        home.mkdir();
        File folder = new File(dir, "album");
        folder.mkdir();
        File a = AppletDriver.file(dir, "a.jpg", 70000);
        File b = AppletDriver.file(dir, "b <1>.txt", 10);
        File c = AppletDriver.file(folder, "c.png", 2000);
        FtpTestServer server = new FtpTestServer().user("alice", "secret", home, true).start();
        AppletDriver driver = null;
        try {
            driver = new AppletDriver(dir, "com.lanrira.upload.ThinImageUpload",
                    Map.of("url", "ftp://alice:secret@127.0.0.1:" + server.port + "/"), null);
            driver.paste(List.of(a, b, folder));
            AppletDriver d = driver;
            waitFor(() -> d.paneText().contains("Directory listing"), 20000);
            String page = driver.paneText();
            assertTrue(page.contains("a.jpg") && page.contains("70000") && page.contains("album"), page);
            assertTrue(page.contains("b &lt;1&gt;.txt"), page);
            assertSameBytes(a, new File(home, "a.jpg"));
            assertSameBytes(b, new File(home, "b <1>.txt"));
            assertSameBytes(c, new File(home, "album/c.png"));
        } finally {
            if (driver != null) {
                driver.close();
            }
            server.stop();
        }
    }
}
