/*
 * Table view for a FileTableModel: a finished cell edit goes to the model's rename before Swing
 * ends editing, and init_ui sizes the columns, giving the detailed view's third column whatever
 * width the fixed columns leave.
 */
package com.sylaza.sftp;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableColumnModel;

/**
 * A JTable specialization for FileTableModel.
 */
public class FileTable extends JTable {
    public FileTable() {
        super();
        
        setRowHeight(20);
    }

    public void editingStopped(ChangeEvent ce) {
        try {
            FileTableModel ftModel = (FileTableModel)this.getModel();
            
            // The row and editor value are read before super.editingStopped, because that call
            // removes the editor and resets the editing row.
            ftModel.rename(getEditingRow(), this.getCellEditor()
                    .getCellEditorValue().toString());
            super.editingStopped(ce);
        } catch (NullPointerException ex) {
        }
    }

    public void editingCanceled(ChangeEvent ce) {
        super.editingCanceled(ce);
        
    }


    public void init_ui(){
        init_ui(FileTableModel.iDetailed);
    }
    

    public void init_ui(int cols){
        
        if( cols == FileTableModel.iDetailed){
            int col0 = 20;
            int col1 = 145;
            int col3 = 35;
            // The fixed columns take 200 pixels, so a 500-pixel table gives the third column 300,
            // and a table narrower than 200 gives it 0.
            int col2 = Math.max(0, getWidth() - (col0 + col1 + col3));
    
            TableColumnModel columnModel = getColumnModel();
            columnModel.getColumn(0).setPreferredWidth(col0);
            columnModel.getColumn(1).setPreferredWidth(col1);
            columnModel.getColumn(2).setPreferredWidth(col2);
            columnModel.getColumn(3).setPreferredWidth(col3);
        }else{
            columnModel.getColumn(0).setPreferredWidth(20);
            columnModel.getColumn(0).setMaxWidth(20);
            getColumnModel().getColumn(1).setPreferredWidth(getWidth() - 20);
        }
    }
    
    
}
