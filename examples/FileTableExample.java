/*
 * Shows a folder's files in a FileTable with an ImagePreview beside it, as a caller joins them;
 * selecting an image row shows its thumbnail.
 *
 *   java -cp target/classes examples/FileTableExample.java FOLDER
 */
import com.sylaza.dnd.ImagePreview;
import com.sylaza.sftp.FileTable;
import com.sylaza.sftp.LocalTableModel;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class FileTableExample {
    public static void main(String[] args) {
        File folder = new File(args.length > 0 ? args[0] : ".");
        SwingUtilities.invokeLater(() -> {
            FileTable table = new FileTable();
            LocalTableModel model = new LocalTableModel();
            table.setModel(model);
            model.setTable(table);
            model.setFolder(folder);
            model.addFiles(Arrays.asList(folder.listFiles()));
            model.sortBy(1);
            model.sortBy(1);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            ImagePreview preview = new ImagePreview();
            preview.setAccesoryFor(table);
            table.getSelectionModel().addListSelectionListener(preview);

            JFrame frame = new JFrame("Files in " + folder);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
            frame.getContentPane().add(preview, BorderLayout.EAST);
            frame.setSize(640, 360);
            frame.setVisible(true);
            table.init_ui();
        });
    }
}
