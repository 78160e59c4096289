/*
 * Orders local File or remote IRemoteFile entries by type, name, modification time or size, chosen
 * by the sort column. Each comparison method computes an ascending result, and compare multiplies
 * it by sortOrder, which setSortColumn flips when the same column is chosen again. Both arguments
 * must be the same kind, since each method tests only the first. The current folder, set by the
 * caller, lets name sorting treat its parent as "..".
 */
package com.sylaza.sftp.common;

import com.sylaza.net.IRemoteFile;
import com.sylaza.sftp.FileTableModel;

import java.io.File;
import java.util.Comparator;

import javax.swing.filechooser.FileSystemView;

public class BaseComparator implements Comparator {
    protected int sortColumn1 = 0;
    protected int sortColumn = 0;
    /**
     * Starts at -1, so the first sort reverses each method's natural ascending result.
     */
    protected int sortOrder = -1;
    FileSystemView fsv = FileSystemView.getFileSystemView();
    protected File currentFolder;

    public BaseComparator() {

    }
    
	public int getSortOrder() {
		return sortOrder;
	}
	public int getSortColumn() {
		return sortColumn;
	}
    public int compare(Object o1, Object o2) { 
        int ret = 0;
        switch (sortColumn) {
        case 0:
            ret = typeCompare(o1,o2);
            break;
        case 1:
            ret = nameCompare(o1, o2);
            break;
        case 2:
            ret =  dateCompare(o1, o2);
            break;
        case 3:
            ret = sizeCompare(o1, o2);
            break;
        default:
            // Unknown columns treat every pair as equal and skip the order factor.
            return 0;
        }
        return sortOrder * ret;
    }

    public int typeCompare(Object o1, Object o2) {
        if (o1 instanceof File){
            File f1 = (File) o1;
            File f2 = (File) o2;
            // A directory and a file differ by 20,000,000, so with the starting order of -1
            // directories come before files; a root adds 1000 on top.
            int factor1 = f1.isDirectory() ? 10000000 : -10000000;
            int factor2 = f2.isDirectory() ? 10000000 : -10000000;
            if (f1.getParent() == null) factor1 += 1000;
            if (f2.getParent() == null) factor2 += 1000;
            
            return factor1 - factor2;            
        }
        IRemoteFile f1 = (IRemoteFile) o1;
        IRemoteFile f2 = (IRemoteFile) o2;
        
        // Remote directories rank 2 and files 1, so directories sort the same way as local ones.
        int factor1 = f1.getAttributes().isDir() ? 2 : 1;
        int factor2 = f2.getAttributes().isDir() ? 2 : 1;
        
        return factor1 - factor2;

    }
    public int nameCompare(Object o1, Object o2) {
        if (o1 instanceof File){
            File f1 = (File) o1;
            File f2 = (File) o2;
    
            try {
                // the parent of the current folder is listed as ".."
                if ( currentFolder != null ) {
                    // Matching uses absolute paths; ".." sorts before names beginning with a
                    // letter or digit, since '.' is below them.
                    File parent = currentFolder.getParentFile();
        
                    if ( parent != null ){
                        if (f1.getAbsolutePath().equals(parent.getAbsolutePath()))
                            return FileTableModel.doubleDot.compareTo(f2.getName());
        
                        if (f2.getAbsolutePath().equals(parent.getAbsolutePath()))
                            return f1.getName().compareTo(FileTableModel.doubleDot); 
                    }       
                }
                return (f1.getName().compareTo(f2.getName()));
    
            } catch (Exception ex) {
                return 0;
            }
        }

        if (o1 instanceof IRemoteFile){
            IRemoteFile f1 = (IRemoteFile) o1;
            IRemoteFile f2 = (IRemoteFile) o2;
            return (f1.getName().compareTo(f2.getName()));
        }
        
        return 0;
    }

    public int sizeCompare(Object o1, Object o2) {
        if (o1 instanceof File){
            File f1 = (File) o1;
            File f2 = (File) o2;
            // Lengths below Integer.MAX_VALUE are non-negative ints, so their difference cannot
            // overflow; larger ones fall back to the sign of the long difference.
            return (f1.length() < Integer.MAX_VALUE && f2.length() < Integer.MAX_VALUE) ? (int) f1.length() - (int) f2.length() :  Long.signum( f1.length() - f2.length());
        }
        IRemoteFile f1 = (IRemoteFile) o1;
        IRemoteFile f2 = (IRemoteFile) o2;
        return Long.signum(f1.getAttributes().getSize() - f2.getAttributes().getSize());
    }
    public int dateCompare(Object o1, Object o2) {
        if (o1 instanceof File){
            File f1 = (File) o1;
            File f2 = (File) o2;
            // The difference is in whole seconds: files 1500 ms apart give 1, and files 900 ms
            // apart give 0 and count as equal.
            return (int) ( (f1.lastModified() - f2.lastModified()) / 1000);
        }
        IRemoteFile f1 = (IRemoteFile) o1;
        IRemoteFile f2 = (IRemoteFile) o2;
        return (int) ((f1.getAttributes().getMTime() - f2.getAttributes().getMTime()) / 1000);
    }
    
    /**
     * Selecting the current sort column again reverses the sort order.
     *
     * @param sortColumn
     *            The sort column to set.
     */
    public void setSortColumn(int sortColumn) {
        if (this.sortColumn == sortColumn)
            sortOrder *= -1;
        this.sortColumn = sortColumn;
    }
    
    /**
     * @param currentFolder The currentFolder to set.
     */
    public void setCurrentFolder(File currentFolder) {
        this.currentFolder = currentFolder;
    }
}
