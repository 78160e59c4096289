/*
 * Turns a dropped list of files and folders into gzip copies under the temp directory and passes
 * already compressed files through, while the inherited dialog and timer show how many files have
 * been compressed. transform sends each top-level item to gzip_item, which recurses into folders
 * and adds their results to the shared list. A failure sets reject, which stops the walk and makes
 * transform return null.
 */
package com.sylaza.dnd.util;

import com.lanrira.upload.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class GZipUtil extends CommonUtil {
    
    
    public GZipUtil() {
        super();
        waitMessage = ResourceManager.getMessage("mess.gzip")+"\n";
        waitMessage +=  ResourceManager.getMessage("mess.wait")+"\n";
        
    }
    
    
    public List transform(List list) {
        
        show_dialog();
        
        timer.start();
        
        ArrayList<File> newList = new ArrayList<File>();
        Iterator iter = list.iterator();
        
        // The temp root is created up front so mapped paths have somewhere to go.
        File tmp = new File(tmpdir);
        if (!tmp.exists())
            tmp.mkdirs();
        while (iter.hasNext() && !reject)
        {
            File f=  gzip_item( (File) iter.next(), newList );
            if (f != null)
                    newList.add(f);
        }
        
        // scaleCount is cleared so a later run on this instance counts from zero.
        dia.hide();
        timer.stop();
        scaleCount=0;
        // A failure that set reject rejects the whole drop.
        return reject ? null : newList;
    }
    
    
    
    
    
    public File gzip_item(File f, List flist)
    {
        // Once reject is set, every later item is skipped.
        if (reject) return null;
        
        File newFile;
        String  absPath = f.getAbsolutePath();
        
        
        if ( f.isDirectory())
        {
            
           if (f.getName().equals(".") || f.getName().equals("..")) return null;
           
           newFile = new File( makeTempFileName(f.getName()));
           newFile.mkdirs();
           
           File[] directoryList = f.listFiles();
           // An unreadable directory lists nothing.
           if (directoryList == null) return newFile;
           
           // Each child's result goes into flist here, while the caller adds this folder's own
           // entry, so children come before their folder in the list.
           for (int i=0; i < directoryList.length; i++)
           {
               File f2 = gzip_item(directoryList[i],flist);
               // A child that failed is left out; reject then tells the caller.
               if (f2 != null)
                   flist.add(f2);
           }
           
           return newFile;
            
        }
        else
        {
            
            // already compressed files are passed through unchanged
            String ext = getFileExtension(f.getName());
            if (ext != null)
            {
                if (ext.equals("gz") || ext.equals("zip") ||
                        ext.equals("bz") || ext.equals("bz2") || ext.equals("tgz")) 
                {
                        return f;
                        
                }
            }
            
            // A file at "/a/b.txt" maps to tmpdir + "/a/b.txt.gz".
            String tmpName = makeTempFileName(absPath)+".gz" ;
            
            File fout = new File(tmpName);
            File parent = fout.getParentFile();
            // A parent path that exists but is not a folder can't hold the copy, so reject stops
            // the whole run.
            if (!parent.exists()){
                parent.mkdirs();
                
            }
            else if (!parent.isDirectory())
            {
                reject=true;
                return null;
            }
            
            try
            {
                GZIPOutputStream gout = 
                new GZIPOutputStream(new FileOutputStream(fout)); 
                
                
                FileInputStream gin = null;
                try
                {
                    gin = new FileInputStream(f);
                    // Copies in chunks of up to 512 bytes until read returns -1 at end of file.
                    byte[] b = new byte[1024];
                    int i=0;
                    
                    while (true)  
                    {
                        
                        i =gin.read(b,0,512);
                        if (i < 1) break;
                        
                        gout.write(b,0,i);
                    }
                }
                finally
                {
                    // Closing the gzip stream writes its trailer, so the output is complete only
                    // after this.
                    gout.close();
                    if (gin != null) gin.close();
                }
                
            }
            catch (java.io.IOException ex)
            {
                // An I/O failure while copying rejects the whole run.
                ex.printStackTrace();
                reject=true;
                return null;
            }
            
            // Counts only files actually compressed, and the timer shows this count in the dialog.
            scaleCount++;
            
            return fout;
            
        }
        
        
        
    }
    
    
}
