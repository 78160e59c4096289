/*
 * Draws a preview of the selected image file, fed either by a JFileChooser's property change
 * events or by selection changes in a JTable set through setAccesoryFor. Both paths first reset
 * thumbnail to the noPreview icon and then call showThumb, which loads the file and scales it down
 * to fit the preferred width. paintComponent centers the current thumbnail. A file that does not
 * load as an image leaves the noPreview icon in place.
 */
package com.sylaza.dnd;

import com.sylaza.sftp.FileTableModel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows a thumbnail of the selected image file, for a file chooser
 * or a file table with a single selection.
 * @see javax.swing.JFileChooser
 */
public class ImagePreview extends JComponent implements PropertyChangeListener,ListSelectionListener{
    /**
     * Loaded from the classpath in the constructor; shown whenever no image can be shown.
     */
    ImageIcon noPreview;
    ImageIcon thumbnail = null;
    File file = null;
    /**
     * The preferred size; images wider than 110 px, 10 less than this width, are scaled down.
     */
    Dimension dim = new Dimension(120,120);
    /**
     * Selection events act only when this holds a JTable.
     */
    Object accesoryFor = null;
    
    public ImagePreview() {
        setPreferredSize(dim);
        noPreview = new ImageIcon(getClass().getResource("/images/nopreview.gif"));
        thumbnail = noPreview;
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        // A directory change clears the file; other property names keep the last file but still
        // reset and reload it.
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            file = null;
        } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            file = (File)e.getNewValue();
        }
        
        thumbnail = noPreview;
        // Images are loaded only while the component is on screen.
        if (isShowing())
            showThumb(file);
        repaint();
    }
    
    public void showThumb(File file) {
        if (file != null) {
            ImageIcon tmpIcon = new ImageIcon(file.getPath());
            if (tmpIcon != null) {
                // A file that fails to load has no positive height and is ignored.
                if (tmpIcon.getIconHeight() > 0) {
                    if (tmpIcon.getIconWidth() > dim.width-10) {
                        // A width of -1 keeps the aspect ratio, so a 440x330 image becomes 110
                        // wide and about 82 high.
                        thumbnail = new ImageIcon(
                            tmpIcon.getImage().getScaledInstance(
                            dim.width-10, -1, Image.SCALE_DEFAULT)
                        );
                    } else {
                        thumbnail = tmpIcon;
                    }
                }
            }
        }
    }
    
    public void paintComponent(Graphics g) {
        if (thumbnail != null) {
            // Centers the icon, but keeps it at least 5 px from the left and never above the top
            // edge.
            int x = getWidth()/2 - thumbnail.getIconWidth()/2;
            int y = getHeight()/2 - thumbnail.getIconHeight()/2;
            if (y < 0) {
                y = 0;
            }
            if (x < 5) {
                x = 5;
            }
            thumbnail.paintIcon(this, g, x, y);
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        if (accesoryFor instanceof JTable) {
            JTable table = (JTable)accesoryFor;
            int[] rows = table.getSelectedRows();
            // Reset first, as propertyChange does, so a file that is no image shows no preview.
            thumbnail = noPreview;

            // Only a single selected row is previewed; zero or several rows leave noPreview.
            if (rows != null && rows.length == 1 && isShowing()) {
                FileTableModel model = (FileTableModel)table.getModel();
                // the thumbnail view lays the files out in a grid of cells
                if (model.getViewType() == FileTableModel.iThumb) {
                    int cols[] = table.getSelectedColumns();
                    if (cols != null && cols.length == 1) {
                        // Row-major cell index: row 2, column 1 in a 4-column grid gives element
                        // 2*4+1 = 9.
                        showThumb((File)model.getElementAt(
                                rows[0]*model.getColumnCount()+cols[0])
                        );
                    } else {
                        thumbnail = noPreview;
                    }
                } else {
                    // In the other views each row is one file, so the row index is the element
                    // index.
                    showThumb((File)model.getElementAt(rows[0]));
                }
            } else {
                thumbnail = noPreview;
            }
            repaint();
        } 
    }
    
    /**
     * Must be given the JTable for valueChanged to do anything.
     */
    public void setAccesoryFor(Object accPanel) {
        this.accesoryFor = accPanel;
    }
}
