/*
 * Shared state and helpers for upload posters; subclasses override doStuff to perform the
 * transfer. It reads settings from Properties, keeps the upload listener list, and writes lines
 * and file contents while adding every byte to bytesWritten. A one-second Swing timer reports that
 * count to the progress monitor. setProps, setMonitor and setParentPath must run before doStuff,
 * which relies on postLocation, mon and parentPart.
 */
package com.sylaza.dnd;

import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.dnd.events.UploadListener;
import com.sylaza.net.AbstractProgressMonitor;
import com.lanrira.upload.ResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class PosterBase {
    /**
     * Bytes of the current file already sent; the next open of a file skips this many, and it
     * returns to 0 after each file.
     */
    long seekPos = 0;
    /**
     * Filled by setParentPath; each call appends another part.
     */
    protected StringBuffer parentPart = new StringBuffer();
    protected String auth;
    protected static final byte[] CRLF = {0x0D, 0x0A};
    protected AbstractProgressMonitor mon;
    protected boolean done = false;
    protected Vector listeners = new Vector();
    protected JComponent guiComponent = null;
    /**
     * Running total of all body bytes written, read by the timer on each tick.
     */
    protected long bytesWritten = 0;
    protected String postLocation = "";
    protected String style;
    protected FileNameMap nameMap;
    protected Properties props;
    /**
     * Fires every 1000 ms on the Swing event thread and stops once done is set or the monitor's
     * count call returns false.
     */
    protected Timer timer =   new javax.swing.Timer(1000,new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (done) {
                stopMe();
            } else {
                if (!mon.count(bytesWritten)) {
                    stopMe();
                }
            }
        }
    });
    
    /**
     * Chosen by the ftp_mode property.
     */
    protected int ftpMode = FTPConnection.PASV_MODE;
    protected boolean sendFullPath = true;
    protected boolean sendPathTranslated = false;
    protected boolean encodePath;
    protected String extraHeader;
    protected String pwd, tmpDir,parent_path;
    static final String EXTRA_HEADER = "extra_header";
    static final String FULL_PATH = "full_path";
    static final String ENCODE_PATH = "encode_path";
    /**
     * "--" plus this string starts each part, and "--" plus this string plus "--" ends the body.
     */
    protected String boundary = "---------------------------236946332215246208634955RD39";
    protected ResourceManager rman = new ResourceManager();
    
    public PosterBase() {
      // Maps file names to MIME types; Poster.makeHeaders reads it.
      nameMap = URLConnection.getFileNameMap();
    }
    
    // UploadListener ----------------------
    public void removeUploadListener(UploadListener l) {
        // Removal and addition build a changed copy and swap it in rather than editing the Vector
        // in place; adding a listener already present does nothing.
        if (listeners != null && listeners.contains(l)) {
            Vector v = (Vector)listeners.clone();
            v.removeElement(l);
            listeners = v;
        }
    }
    
    public void addUploadListener(UploadListener l) {
        Vector v = listeners == null ? new Vector(2) : (Vector)listeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            listeners = v;
        }
    }
    
    public void stopMe() {
        timer.stop();
        mon.setVisible(false);
        // Clears done so the timer of the next upload does not stop at once.
        done = false;
    }
    
    public void fireUploadCompleted(TransferEvent e) {
         int i, count;
         if (listeners != null) {
             count = listeners.size();
             for (i = 0; i < count; i++) {
                     ((UploadListener)listeners.elementAt(i)).uploadCompleted(e);
             }
         }
    }
    
    protected void fireUploadCanceled(TransferEvent e) {
         int i, count;
         if (listeners != null) {
             count = listeners.size();
             for (i = 0; i < count; i++) {
                     ((UploadListener)listeners.elementAt(i)).uploadCanceled(e);
             }
         }
    }
    //-- end UploadListener -----------------------
    
    public void setGuiComponent(JComponent guiComponent) {
        this.guiComponent = guiComponent;
    }
    
    public JComponent getGuiComponent() {
        return guiComponent;
    }
    
    /**
     * Uses the platform's default charset, and counts the encoded bytes plus 2 for the CRLF.
     */
    protected void writeln(OutputStream out, String str)
        throws UnsupportedEncodingException,IOException {
        out.write(str.getBytes());
        out.write(CRLF);
        bytesWritten += str.getBytes().length + 2;
    }
    
    protected void setPostLocation (String sLocation) {
        this.postLocation = sLocation;
    }
    public void doStuff(List fileList) {
        // overridden by the subclasses that perform the upload
    }
    protected void sendFile(File file,OutputStream out)
        throws IOException {
        // folders are skipped here

        if (!file.isDirectory()) {
            mon.initMonitor(file,"");
            FileInputStream in = new FileInputStream(file);
            try {
                // A resumed upload starts after the seekPos bytes already on the server.
                in.skip(seekPos);
                sendFile(in,out);
            } finally {
                in.close();
            }
            // The next file starts from its first byte.
            seekPos = 0;
        }
    }
    /**
     * Reads in blocks of up to 8192 bytes until the end of the stream; a cancel returns early.
     */
    protected void sendFile(InputStream in, OutputStream out) 
        throws IOException {
        
            // read the file and write to OutputStream
		int i;
                
		int max = 8 * 1024;
		byte[] b = new byte[max];
                
		do {
			i = in.read(b,0,max);
                        // Checked after each read, before writing, so a cancel drops the block
                        // just read and resets the cursor.
                        if (!mon.canContinue()) {
                            if (guiComponent != null)
                                guiComponent.setCursor(null);
                            return;
                        }
                        
			if (i != -1) {
                            out.write(b,0,i);
                            bytesWritten += i;
                            // Both counters rise together: bytesWritten for progress, seekPos for
                            // the skip on the next open.
                            seekPos += i;
			}
		} while (i != -1);
    }
    
    /**
     * Stopping the monitor ends the send loops; the modal dialog holds the calling thread until it
     * is dismissed.
     */
    public void handleGenericError(Exception ex) {
        mon.setCanContinue(false);
        ex.printStackTrace();
        JOptionPane.showMessageDialog(guiComponent, ex.toString(),
                "An Error Was Encountered",JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Same as handleGenericError apart from the dialog title.
     */
    public void handleSocketError(Exception ex) {
        mon.setCanContinue(false);
        ex.printStackTrace();
        JOptionPane.showMessageDialog(guiComponent, ex.toString(),
                "File Upload Interrupted",JOptionPane.ERROR_MESSAGE);
    }
    
    // the new monitor takes over the byte count of the old one
    public void setMonitor(AbstractProgressMonitor passed) {
        // mon is null until a monitor has been set
        if (mon != null) {
            passed.setBytesToRead(mon.getBytesToRead());
        }
        this.mon = passed;
    }
    
    public void setPwd(String str) {
        pwd = str;
    }
    
    public void setAuth(String auth) {
        this.auth = auth;
    }
    public String getAuth() {
        return auth;
    }
   
    public String getTmpdir() {
        return tmpDir;
    }
    
    public void setTmpdir(String tmpdir) {
        tmpDir = tmpdir;
    }
    
    public void setParentPath(File topFile) {
        parent_path = topFile.getParent() != null ? 
            topFile.getParentFile().getAbsolutePath() : topFile.getAbsolutePath();
        if (this.sendPathTranslated)
            parent_path = parent_path.replace('\\','/');
        parentPart.append("--" + boundary + new String(CRLF));
        parentPart.append("Content-Disposition: form-data; name=\"userfile_parent\"");
        parentPart.append(new String(CRLF));
        parentPart.append(new String(CRLF));
        parentPart.append(parent_path);
        if (!parent_path.endsWith("/"))
            parent_path += "/";
     }
    
    /**
     * Keys left out keep their defaults; translate_path is read only when full_path is "yes", and
     * ftp_mode other than "active" means passive.
     */
    public void setProps(Properties props) {
        this.props = props;
        style = props.getProperty("style");
        setPostLocation(props.getProperty("url"));
        String s = props.getProperty("ftp_mode");
        if (s != null) {
            ftpMode = s.equals("active") ? FTPConnection.ACTIVE_MODE : FTPConnection.PASV_MODE;
        } 
        s = props.getProperty(FULL_PATH);
        if (s != null) {
            sendFullPath = s.equals("yes");
            if (sendFullPath) {
                s = props.getProperty("translate_path");
                this.sendPathTranslated = s != null && s.equals("yes");
            }
        }
        s = props.getProperty(ENCODE_PATH);
        if (s != null) {
            encodePath = s.equals("yes");
        }
        
        extraHeader = props.getProperty(EXTRA_HEADER);
    }
    
    /**
     * With tmpDir /tmp/x, /tmp/x/docs/a.txt becomes /docs/a.txt, and with pwd /docs it then
     * becomes /a.txt. pwd is compared after slash translation, so it must use the same separators;
     * without full paths only the bare name is sent.
     */
    protected String makeFileName(File file) {
        String path = null;
       if (sendFullPath) {
            path = file.getAbsolutePath();
            if (tmpDir != null && path.startsWith(tmpDir)) {
                path = path.substring(tmpDir.length());
            }
            if (sendPathTranslated) {
                path = path.replace('\\','/');
            }
            
            // strip the working directory prefix
            if (pwd != null && path.startsWith(pwd)) {
                path = path.substring(pwd.length());
            }
        } else {
            path = file.getName();
        }
        return path;
    }
    
    public AbstractProgressMonitor getMonitor() {
        return this.mon;
    }
    /**
     * The detector class is picked by java.vendor; any exception leaves the connection without a
     * proxy, and a null host from the detector also means a direct connection.
     */
    protected void proxyDetect(HTTPConnection connection) {
        try { 
            ProxyDetect detective;
            if (System.getProperty("java.vendor").indexOf("Sun Micro") != -1) {
                detective = (ProxyDetect)Class.forName("com.sylaza.dnd.BrowserProxy").newInstance();
            } else {
                detective = (ProxyDetect)Class.forName("com.sylaza.dnd.SniffProxy").newInstance();
            }
            detective.setPostLocation(this.postLocation);
            detective.detect();
            
            connection.setProxyHost(detective.getProxyHost());
            connection.setProxyPort(detective.getProxyPort());
        } catch (Exception ex) {

        }
    }
}
