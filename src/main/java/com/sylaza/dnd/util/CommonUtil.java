/*
 * Shared base for file transforms run before upload: it fixes a temp directory for each instance,
 * maps source paths into it, checks names and extensions, and shows a non-modal wait dialog. A
 * one-second timer refreshes that dialog with scaleCount, which subclasses raise as they work.
 * Subclasses override transform, call show_dialog before starting the timer, and set reject when a
 * file cannot be placed. allowedType and rejectUnwanted are static, so every instance sees the
 * last values set on any of them.
 */
package com.sylaza.dnd.util;

import com.lanrira.upload.ResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class CommonUtil {

    
    static boolean rejectUnwanted = true;
    protected FileNameMap nameMap;
    protected boolean reject = false;
    protected String tmpdir=null;
    protected int scaleCount = 0;
   
    protected String waitMessage = "";
    protected JOptionPane pane_wait = null;
    protected JDialog dia;
    protected java.util.Hashtable textFields;
    protected static Object allowedType; // an object so we can check for null
    protected long fileSize;
    protected JComponent guiComponent;
    protected Properties props;
    
    /**
     * Once at least one file has been processed and the dialog exists, each tick rewrites the
     * message with the running count.
     */
    protected Timer timer = new Timer(1000, new ActionListener (){
        public void actionPerformed(ActionEvent e)
        {
            if (scaleCount > 0)
            {
                if (pane_wait != null)
                {
                    pane_wait.setMessage(waitMessage 
                            +  ResourceManager.getMessage("mess.proced")+": "+ scaleCount);
                    pane_wait.repaint();
                }
            }
        }
    });
    
    public CommonUtil() {
        
        tmpdir = System.getProperty("java.io.tmpdir")+File.separator+"uploader"+Calendar.getInstance().getTimeInMillis();
        
        nameMap = URLConnection.getFileNameMap();
    }
    
    protected void show_dialog()
    {
        
        // An empty options array leaves the pane with no buttons, so the dialog only shows the
        // message until the code that opened it hides it.
        Object[] options = new Object[] {};
        
        pane_wait = new javax.swing.JOptionPane();
        pane_wait.setOptions(options);
        pane_wait.setOptionType(JOptionPane.DEFAULT_OPTION);
        pane_wait.setMessageType(JOptionPane.INFORMATION_MESSAGE);
        pane_wait.setMessage(waitMessage);
        
        
        dia = pane_wait.createDialog(guiComponent, ResourceManager.getMessage("upload"));
        // Non-modal, so setVisible returns and the transform can run while the dialog is shown.
        dia.setModal(false);
        dia.setVisible(true);
    }
    
    
    /**
     * The base version hands the list back unchanged.
     */
    public List transform(List list) {
        
        return list;
    }
    
    
    protected String makeTempFileName( String absPath)
    {
        
        // On Windows "C:\a\b.txt" drops "C:" and becomes tmpdir + "\a\b.txt".
        if (System.getProperty("os.name").indexOf("Windows") != -1)
        {
            
            // strip the drive letter
            if (absPath.length() > 1 && absPath.charAt(1)==':')
                return tmpdir + absPath.substring(2,absPath.length());
            
        }
        
        // Other paths go under tmpdir, adding a separator only when the path lacks a leading one,
        // e.g. "/a/b" gives tmpdir + "/a/b" and "b" gives tmpdir + "/b".
        if (absPath.startsWith(File.separator))
            return tmpdir+  absPath;
        else
            return tmpdir+ File.separator + absPath;
        
    }
    
    
    
    public void setGuiComponent(JComponent guiComponent) {
        this.guiComponent = guiComponent;
    }
    
    
    public void setAllowTypes(String[] s)
    {
        // Null, the initial value, lets every type through isAllowed.
        allowedType=s;
    }
    
    
    /**
     * Extract extension from filename
     */
    public static String getFileExtension(String filename) 
    {
        // The last dot wins, so "a.tar.GZ" gives "gz"; a name ending in a dot gives an empty
        // string.
        int dot = filename.lastIndexOf(".");
        if (dot!=-1) {
            int extPos = dot+1;
            String fileext = filename.substring(extPos);
            return fileext.toLowerCase();
        } else
            return null;
    }
    
    public void setProps(Properties props) {
        this.props = props;
        String s = props.getProperty("filter_action");
        // Only a missing value or exactly "reject" keeps rejection on; any other text turns it off
        // for every instance.
        if (s == null ||s.equals("reject") )
            rejectUnwanted=true;
        else
            rejectUnwanted=false;
        
    }
    
     public String getTmpdir() {
        return tmpdir;
    }
    
    protected File createTempFile(String newPath)
    {
        File fout = new File(newPath);
        File parent = fout.getParentFile();
        // New parent directories are created and marked for deletion at exit; a parent that exists
        // as a plain file sets reject and gives null.
        if (!parent.exists())
        {
            parent.mkdirs();
            parent.deleteOnExit();
        }
        else if ( !parent.isDirectory())
        {
            reject=true;
            return null;
            
        }
        fout.deleteOnExit();
        return fout;
    }
    
    
	/**
	 * return total file size of transformed files
	 */
    public long getFileSize() {
        return fileSize;
    }
    
    public void setTextFields(java.util.Hashtable textFields) {
        this.textFields = textFields;
    }
    
    /**
     * check if file extension is allowed 
     */
    public static boolean isAllowed(File f)
    {
        if (allowedType == null)
        {
            return true; // if all types allowed
        }
        
        
        // Comparison is exact, so the allowed types must be lower case to match the lowercased
        // extension, and a name without a dot never passes once a list is set.
        String[] types = (String[]) allowedType;
        String ext = getFileExtension(f.getName());
        if (ext != null)
        {
            for (int i=0; i < types.length; i++)
            {
                if (ext.equals(types[i]))
                {
                    return true;
                }
            }  
        }
    
        return false;
    }
    
    public boolean rejectUnwanted()
    {
        return rejectUnwanted;
    }
    
    /**
     * tests for restricted characters in the filename
     */
    public static boolean isValidFileName(String filename)
    {
        // Word characters are removed, then dot, hyphen, underscore and space, and anything left
        // makes the name invalid, e.g. "a b.txt" passes and "a/b" fails.
        filename = filename.replaceAll("\\w","");
        filename = filename.replaceAll("[\\.\\-_ ]","");
        if (filename.length()> 0)
        {
            return false;
        }
        return true;
    }
    /**
     * Simple url test
     * @return true or false
     */
    public static boolean isWebUrl(String   s)
    {
        // Only the scheme prefix is checked, and case-sensitively.
        return s.startsWith("http://") || s.startsWith("https://");
    }
    
}
