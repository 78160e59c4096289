package com.sylaza.dnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrira.upload.AppletDriver;
import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.net.CancellingDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileTransfer.createTransfer and startUpload, as a library caller uses them.
 */
@Timeout(60)
public class FileTransferTest {
    @TempDir
    File dir;

    static class Settings implements ConnectionSettings {
        final int mode;
        final String directory;
        TransferEvent event;

        Settings(int mode, String directory) {
            this.mode = mode;
            this.directory = directory;
        }

        public int getMode() {
            return mode;
        }

        public String getDirectory() {
            return directory;
        }

        public void onTransferEvent(TransferEvent evt) {
            event = evt;
        }
    }


    @Test
    void ftpTransferStoresFilesAndFoldersAndTheEventCarriesTheListing() throws Exception {
        File home = new File(dir, "home");
        new File(home, "sub").mkdirs();
        File folder = new File(dir, "album");
        folder.mkdir();
        File a = AppletDriver.file(dir, "a.jpg", 3000);
        File b = AppletDriver.file(folder, "b.jpg", 700);
        FtpTestServer server = new FtpTestServer().user("alice", "secret", home, true).start();
        try {
            Settings settings = new Settings(1, null);
            FileTransfer transfer = FileTransfer.createTransfer(settings, "ftp://alice:secret@127.0.0.1:" + server.port + "/sub/");
            transfer.setTotalSize(3700);
            transfer.startUpload(List.of(a, folder));
            String listing = AppletDriver.waitFor(() -> settings.event == null ? null : settings.event.getMessage(), 20000);
            assertTrue(listing.contains("a.jpg") && listing.contains("album") && !listing.contains(">sub<"), listing);
            AppletDriver.assertSameBytes(a, new File(home, "sub/a.jpg"));
            AppletDriver.assertSameBytes(b, new File(home, "sub/album/b.jpg"));
        } finally {
            server.stop();
        }
    }

    @Test
    void localTransferCopiesIntoTheDirectoryAndWalksFolders() throws Exception {
        File target = new File(dir, "target");
        target.mkdir();
        File folder = new File(dir, "album");
        folder.mkdir();
        File a = AppletDriver.file(dir, "a.bin", 5000);
        File b = AppletDriver.file(folder, "b.bin", 1536);
        Settings settings = new Settings(1, target.getPath());
        FileTransfer.createTransfer(settings, "file:" + target).startUpload(List.of(a, folder));
        AppletDriver.waitFor(() -> settings.event, 20000);
        AppletDriver.assertSameBytes(a, new File(target, "a.bin"));
        AppletDriver.assertSameBytes(b, new File(target, "b.bin"));
    }

    @Test
    void createTransferChoosesByModeAndUrl() {
        String ftp = "ftp://127.0.0.1/";
        assertEquals(FtpTransfer.class, FileTransfer.createTransfer(new Settings(0, "."), ftp).getClass());
        assertEquals(FtpFolderUpload.class, FileTransfer.createTransfer(new Settings(2, "."), ftp).getClass());
        assertEquals(LocalTransfer.class, FileTransfer.createTransfer(new Settings(0, "."), "file:/tmp").getClass());
        assertEquals(LocalFolderTransfer.class, FileTransfer.createTransfer(new Settings(1, "."), "file:/tmp").getClass());
        assertEquals(LocalTransfer.class, FileTransfer.createTransfer(null, "file:/tmp").getClass());
    }

    @Test
    void cancelStopsTheLoop() throws Exception {
        File target = new File(dir, "target");
        target.mkdir();
        Settings settings = new Settings(0, target.getPath());
        FileTransfer transfer = FileTransfer.createTransfer(settings, "file:" + target);
        transfer.progressDialog = new CancellingDialog();
        transfer.startUpload(List.of(AppletDriver.file(dir, "a.bin", 5000), AppletDriver.file(dir, "b.bin", 5000)));
        AppletDriver.waitFor(() -> settings.event, 20000);
        assertTrue(new File(target, "a.bin").length() < 5000);
        assertFalse(new File(target, "b.bin").exists());
        assertFalse(isOpen(new File(dir, "a.bin")), "the cancelled file is closed");
    }

    /** Whether this process holds the file open, as Linux lists it under /proc/self/fd. */
    static boolean isOpen(File f) throws Exception {
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(f.getCanonicalPath())) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
