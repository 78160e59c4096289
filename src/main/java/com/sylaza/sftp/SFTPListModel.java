/*
 * Table model contract shared by file list views, adding folder navigation, sorting, renaming and
 * element access by index.
 */
package com.sylaza.sftp;

import javax.swing.table.TableModel;

public interface SFTPListModel extends TableModel {
    /**
     * Column shown as the file name, the only editable one in FileTableModel.
     */
    public final static int iNAME_COLUMN = 1;

    boolean createModel();

    void setFolder(Object folder);

    String getPathForElement(int index);

    int getColumnCount();

    void setColumnCount(int columnCount);

    Object getElementAt(int index);

    boolean removeElementAt(int index) throws Exception;

    void sortBy(int column);

    boolean rename(int row, String newName);

    Object getCurrentFolder();

    void reset();

}
