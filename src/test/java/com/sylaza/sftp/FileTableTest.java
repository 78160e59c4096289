/*
 * Checks a LocalTableModel wired both ways to a FileTable over four temporary entries: a folder, a
 * 5000-byte text file, a 30 by 20 PNG and a 999-byte file. It sorts by name, reads the icon and
 * size cells, switches to the thumbnail grid and back, and then removes rows by index.
 */
package com.sylaza.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileTableTest {
    @TempDir
    File dir;

    /**
     * Joins column 1 of every row with spaces, so an expected string lists the names in row order.
     */
    String names(LocalTableModel model) {
        StringBuilder names = new StringBuilder();
        for (int row = 0; row < model.getRowCount(); row++) {
            names.append(model.getValueAt(row, 1)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    void aCallersTableSortsSwitchesToThumbnailsAndDropsRows() throws Exception {
        File folder = new File(dir, "d-folder");
        folder.mkdir();
        File text = new File(dir, "c.txt");
        Files.write(text.toPath(), new byte[5000]);
        File image = new File(dir, "a.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        File small = new File(dir, "b.bin");
        Files.write(small.toPath(), new byte[999]);

        FileTable table = new FileTable();
        LocalTableModel model = new LocalTableModel();
        table.setModel(model);
        model.setTable(table);
        model.addFiles(List.of(text, image, small, folder));
        table.init_ui();

        // The table was sorted by type; the name column sorts descending first, then reverses.
        model.sortBy(1);
        assertEquals("d-folder c.txt b.bin a.png", names(model));
        model.sortBy(1);
        assertEquals("a.png b.bin c.txt d-folder", names(model));
        assertTrue(model.getValueAt(0, 0) instanceof ImageIcon);
        assertEquals("999 b", model.getValueAt(1, 3));
        // 5000 bytes reads as 4 Kb: 5000 / 1024 is about 4.88 and the fraction is dropped.
        assertEquals("4 Kb", model.getValueAt(2, 3));

        model.setViewType(FileTableModel.iThumb);
        assertEquals(4, model.getColumnCount());
        // The grid puts four files in each row, so four files give exactly one row.
        assertEquals(1, model.getRowCount(), "four files fill one row of four");
        JPanel thumb = (JPanel) model.getValueAt(0, 0);
        assertEquals("a.png", ((JLabel) thumb.getComponent(1)).getText());
        assertEquals("b.bin", model.getValueAt(0, 1));
        // A cell past the last file reads as an empty string.
        assertEquals("", model.getValueAt(1, 0));

        model.setViewType(FileTableModel.iDetailed);
        // The indexes refer to the ascending order a.png b.bin c.txt d-folder, so 0 and 2 drop
        // a.png and c.txt.
        model.removeElements(new int[] {0, 2});
        assertEquals("b.bin d-folder", names(model));
        model.removeElementAt(1);
        assertEquals("b.bin", names(model));
    }
}
