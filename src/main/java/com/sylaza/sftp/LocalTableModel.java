/*
 * Table model over local java.io.File objects held in memory: callers add and remove files, and
 * each change re-sorts through the inherited comparator or clears the thumbnail cache. Cells are
 * built from the File itself (icon, name, date, size), or in thumbnail view from an image panel
 * per file. On Windows the constructor also gathers the existing drive roots, and the model starts
 * in the user's home folder with no files.
 */
package com.sylaza.sftp;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LocalTableModel extends FileTableModel implements SFTPListModel {
    Object[] roots;

    public LocalTableModel() {
        // Used later to leave directory sizes blank in the size column.
        redMond = System.getProperty("os.name").indexOf("Windows") != -1;
        if (redMond) {
            // collect the existing drive roots C:\ to Z:\
            ArrayList<File> root_list = new ArrayList<File>();
            for (char c = 'C'; c <= 'Z'; c++) {
                File f = new File(new String(new char[] { c, ':', '\\' }));
                if (f.exists()) {
                    root_list.add(f);
                }

            }
            roots = root_list.toArray();
        }
        currentFolder = new File(System.getProperty("user.home"));
        createModel();
    }

    public boolean createModel() {
        df = getDateFormat();
        // re-sort by the current column without toggling its order
        int oldColumn = cmp.getSortColumn();
        // Setting an unused column first means the next setSortColumn sees a change and keeps the
        // direction, so with column 2 sorted descending, sortBy(2) still sorts descending.
        cmp.setSortColumn(100);
        sortBy(oldColumn);
        fireTableDataChanged();

        return true;
    }

    public Object getValueAt(int row, int column) {
        File f;
        if (viewType == iThumb) {
            // Grid cells map to files row by row: with 4 columns, row 2 column 1 is file 9.
            int offset = (row * columnCount + column);
            if (offset < files.length) {
                JPanel cell = (JPanel) thumbNails[offset];
                if (cell == null) {
                    cell = new JPanel();
                    cell.setLayout(new BorderLayout());
                    f = (File) files[offset];
                    ImageIcon ico = new ImageIcon(f.getAbsolutePath());
                    // A file that does not load as an image gets its name as the cell and is not
                    // cached, so it is tried again on each call.
                    if (ico != null && ico.getIconWidth() > 0) {
                        cell.add(new JLabel(ico), BorderLayout.CENTER);
                        cell.add(new JLabel(f.getName()), BorderLayout.SOUTH);
                        thumbNails[offset] = cell;
                    } else
                        return f.getName();

                }
                return thumbNails[offset];
            }
            return "";
        }
        f = (File) files[row];
        switch (column) {
        case 0:
            // A directory named ".." gets the up icon; the name is read through the name column.
            return (f == null || !f.isDirectory()) ? ico_file
                    : (getValueAt(row, 1).equals("..") ? ico_up
                            : ico_folder);
        case 1:
            return (f == null) ? null : f.getName();
        case 2:
            return df.format(new Date(f.lastModified()));
        case 3:
            return (redMond && f.isDirectory() && isRedmond()) ? ""
                    : formatedSize(f.length());
        }
        return null;
    }

    public String getPathForElement(int index) {
        File f = (File) files[index];
        return f.getPath();
    }

    public boolean rename(int row, String newName) {
        return false;
    }

    public boolean removeElementAt(int row, int col) {
        int offset = (row * columnCount + col);
        if (offset > -1 && offset < files.length) {

            List<Object> lst = new ArrayList<Object>(Arrays.asList(files));
            lst.remove(offset);
            files = lst.toArray();
            // Removal shifts the later files, so the cached cells no longer match their offsets
            // and the cache is cleared.
            thumbNails = new Object[files.length];
            return true;
        }
        return false;

    }

    public boolean removeElements(int[] rows) {
        if (rows.length > 0 && rows.length <= files.length) {
            List<Object> lst = new ArrayList<Object>(Arrays.asList(files));
            for (int i = 0; i < rows.length; i++) {
                // Each earlier removal moves later items down one place, so rows must be ascending
                // and distinct; rows {2, 5} remove original indexes 2 and 5.
                lst.remove(rows[i] - i);
            }
            files = lst.toArray();
            thumbNails = new Object[files.length];
            return true;
        }
        return false;
    }

    public boolean removeElementAt(int index) {
        if (index > -1 && index < files.length) {
            List<Object> lst = new ArrayList<Object>(Arrays.asList(files));
            lst.remove(index);
            files = lst.toArray();
            thumbNails = new Object[files.length];
            return true;
        }
        return false;
    }

    public void addFiles(List newFiles) {
        if (newFiles != null) {
            if (files != null) {
                // Merging through a set drops files already listed and loses their order, which
                // createModel then restores by sorting.
                HashSet set = new HashSet(Arrays.asList(files));
                set.addAll(newFiles);
                files = set.toArray();
            } else {
                files = newFiles.toArray();
            }
            createModel();
            thumbNails = new Object[files.length];
        }
    }

    public Object[] getFiles() {
        return files;
    }

    public void reset() {
        files = null;
        createModel();
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

}
