/*
 * Shared base for file list table models: subclasses fill files and answer cell values, while this
 * class supplies column names and classes, row counts, sorting and size formatting. The view type
 * sets the layout: detailed and brief views show one file per row with four or two columns, and
 * thumbnail view packs files into a grid of columnCount cells per row. Sorting goes through a
 * single BaseComparator, whose state carries the sort column and direction from one call to the
 * next. setTable must be called before setViewType, because setViewType sets the table's row
 * height.
 */
package com.sylaza.sftp;

import com.sylaza.net.IconLoader;
import com.sylaza.sftp.common.BaseComparator;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 * Base abstract table model.
 */
public abstract class FileTableModel extends AbstractTableModel implements
        SFTPListModel {
    protected Object[] files;
    /**
     * Cache of built thumbnail cells, indexed in the same order as files.
     */
    protected Object[] thumbNails;
    ImageIcon ico_folder, ico_file, ico_up;
    protected DateFormat df;

    public static String doubleDot = "..";
    /**
     * The detailed and brief constants also serve as their column counts in setViewType.
     */
    public final static int iDetailed = 4;
    public final static int iBrief = 2;
    public final static int iThumb = 1;

    Object currentFolder;

    protected String[] names = { "", "name", "modified", "size" };
    int columnCount = names.length;

    protected int viewType = iDetailed;
    protected boolean redMond;

    protected FileTable table;

    protected BaseComparator cmp = new BaseComparator();

    public FileTableModel() {
        IconLoader iconLoader = new IconLoader();
        ico_folder = iconLoader.getImage("/images/folder-small.gif");
        ico_file = iconLoader.getImage("/images/file-small.gif");
        ico_up = iconLoader.getImage("/images/up.png");

    }

    public abstract boolean createModel();

    public abstract Object getValueAt(int row, int column);

    public abstract String getPathForElement(int index);

    public abstract boolean rename(int row, String newName);

    public Object getCurrentFolder() {
        return currentFolder;
    }

    public void setFolder(Object folder) {
        currentFolder = folder;
    }

    /**
     * @return Returns the viewType.
     */
    public int getViewType() {
        return viewType;
    }

    /**
     * @return Returns the columnCount.
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * @param columnCount
     *            The columnCount to set.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public String getColumnName(int columnIndex) {
        if (viewType == iThumb)
            return "";
        if (columnIndex < names.length) {
            return names[columnIndex];
        }
        return null;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return (columnIndex == iNAME_COLUMN);
    }

    public void sortBy(int column) {
        if (currentFolder instanceof File) {
            // Only a local folder is passed on, so the comparator can list its parent as "..".
            cmp.setCurrentFolder((File) currentFolder);
        }
        if (files != null) {
            // Calling sortBy twice with the same column reverses the order, because the comparator
            // flips its direction in that case.
            cmp.setSortColumn(column);
            Arrays.sort(files, cmp);
        }
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        if (viewType == iDetailed || viewType == iBrief) {
            table.setRowHeight(25);
            columnCount = viewType;
        } else {
            // Thumbnail view shows four cells per row.
            columnCount = iDetailed;
        }
        // A structure change makes the table rebuild its columns for the new count.
        fireTableStructureChanged();
    }

    protected String formatedSize(long size) {
        if (size < 1000) {
            return (new StringBuffer()).append(Long.toString(size)).append(
                    " b").toString();
        }

        // For example, 1500 gives "1 Kb" (1500 / 1024) and 12,000,000 gives "12 Mb".
        if (size < 10000000) {
            return (new StringBuffer()).append(Long.toString(size / 1024))
                    .append(" Kb").toString();
        }
        return (new StringBuffer()).append(Long.toString(size / 1000000))
                .append(" Mb").toString();
    }

    public void reset() {
    }

    public Class getColumnClass(int col) {
        if (viewType == iThumb)
            return ico_file.getClass();

        // Column 0 reports the icon's class so the table draws its value as an icon; the other
        // columns are shown as strings.
        return (col == 0) ? ico_file.getClass() : "".getClass();
    }

    public boolean isRedmond() {
        return redMond;
    }

    public void setRedmond(boolean b) {
        redMond = b;
    }

    public Object getElementAt(int index) {
        return files[index];
    }

    /**
     * In thumbnail view each row holds columnCount files, so 9 files in 4 columns take 3 rows.
     */
    public int getRowCount() {
        if (files != null && viewType == iThumb)
            return (files.length + columnCount - 1) / columnCount;
        return (files == null) ? 0 : files.length;

    }

    public DateFormat getDateFormat() {
        // A new formatter is built on each call.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT);
    }

    /**
     * @return Returns the table.
     */
    public FileTable getTable() {
        return table;
    }

    /**
     * @param table
     *            The table to set.
     */
    public void setTable(FileTable table) {
        this.table = table;
    }

}
