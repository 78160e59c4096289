/*
 * Runs one transfer of the FileTransfer library as a caller does, and prints the event's message.
 *
 *   java -cp target/classes examples/TransferExample.java URL MODE DIRECTORY FILE...
 *
 * An ftp:// URL (ftp://user:password@127.0.0.1:2121/) sends the files to that FTP server; any
 * other URL copies them into DIRECTORY. MODE 0 sends plain files; any other mode walks folders.
 */
import com.sylaza.dnd.ConnectionSettings;
import com.sylaza.dnd.FileTransfer;
import com.sylaza.dnd.events.TransferEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TransferExample implements ConnectionSettings {
    private final int mode;
    private final String directory;

    TransferExample(int mode, String directory) {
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
        System.out.println("transfer finished: " + evt.getMessage());
        System.exit(0);
    }

    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("usage: TransferExample URL MODE DIRECTORY FILE...");
            System.exit(2);
        }
        List<File> files = new ArrayList<File>();
        long total = 0;
        for (int i = 3; i < args.length; i++) {
            File f = new File(args[i]);
            files.add(f);
            total += f.length();
        }
        FileTransfer transfer = FileTransfer.createTransfer(
                new TransferExample(Integer.parseInt(args[1]), args[2]), args[0]);
        transfer.setTotalSize(total);
        transfer.startUpload(files);
    }
}
