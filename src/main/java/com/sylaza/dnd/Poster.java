/*
 * Uploads files as one multipart/form-data POST. doStuff first builds a part header for each
 * allowed file (walking into directories) and the text-field parts, opens an HTTP or HTTPS
 * connection, and sends a Content-Length summed from the monitor's byte total and every part's
 * overhead. It then writes the parent-path part, the form data, each file with sendFiles and the
 * closing boundary, and reads the response into the event sent to listeners. The headers list ties
 * makeHeaders to sendFiles: the n-th file sent takes the n-th header through headerOffset, so both
 * must walk the files in the same order and skip the same ones.
 */
package com.sylaza.dnd;

import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.dnd.https.HTTPSConnection;
import com.sylaza.dnd.util.CommonUtil;
import com.lanrira.upload.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

public class Poster extends PosterBase {
    
    HTTPConnection connection;
    /**
     * Next n for the userfile[n] field name; it keeps rising through recursive calls, so each file
     * gets a distinct name.
     */
    int lastFileIndex = 0;
    /**
     * One byte array per allowed file, in the order makeHeaders visits them.
     */
    protected List headers = new ArrayList();
    protected int headerOffset = 0;
    protected StringBuffer formData = new StringBuffer();
    
    /**
     * Directories are expanded depth-first where they stand; files rejected by
     * CommonUtil.isAllowed get no header, matching the same check in sendFiles.
     */
    protected void makeHeaders(Object[] files) {
        try {
            ByteArrayOutputStream disposition = new ByteArrayOutputStream();
            for (int i=0;i<files.length;i++) {
                File file = (File)files[i];
                String name,path;
                if (file.isDirectory()) {
                   File[] list = file.listFiles();
                   // An unreadable directory lists nothing.
                   if (list != null)
                       this.makeHeaders(list);
                   continue;
                }
                if (!CommonUtil.isAllowed(file)) continue;
                
                path = makeFileName(file);
                // URL-encodes the path, so "a b/c" becomes "a+b%2Fc".
                if (encodePath) path = URLEncoder.encode(path,"UTF-8");
                System.out.println(path);
                // Gives for example name="userfile[0]"; filename="docs/a.txt".
                name = "name=\"userfile[" + lastFileIndex + "]\"; " +
                        "filename=\"" + path + "\"";
                
                disposition.write(("--" + boundary).getBytes());
                disposition.write(CRLF);
                disposition.write("Content-Disposition: form-data; ".getBytes());
                disposition.write(name.getBytes());
                disposition.write(CRLF);
                disposition.write("Content-Type: ".getBytes());
                // use the content type map if there is an entry, else a safe default
                String contentType = nameMap.getContentTypeFor(file.getName());
                if (contentType != null) {
                    disposition.write(contentType.getBytes());
                } else {
                    disposition.write("application/octet-stream".getBytes());
                }
                disposition.write(CRLF);
                // The size is taken from the file now; the bytes sent later must match it.
                disposition.write(("Content-Length: " + file.length()).getBytes());
                disposition.write(CRLF);
                
                // Each header ends with the CRLF after its Content-Length line; sendFiles adds the
                // blank line before the data.
                headers.add(disposition.toByteArray());
                disposition.reset();
                lastFileIndex++;
            }
        } catch (IOException ex) {
           
        }
    }
   /**
    * Each header counts 4 bytes more: the CRLF sendFiles writes after it and the CRLF after the
    * file data. Headers of 150 and 160 bytes give 154 + 164, plus the closing boundary line and
    * the CRLF writeln adds to it.
    */
   protected int getHeaderSize() {
       byte[] h;
       int l1 = 0;
       for (int i=0;i<headers.size();i++) {
           h = (byte[])headers.get(i);
           l1 += h.length + 4;
       }
       l1 += ("--" + boundary + "--").getBytes().length + 2;
       return l1;
   }
    
    public void doStuff(List files) {
        OutputStream out;
        TransferEvent e = new TransferEvent(this);
        
        // A byte total of zero means there is nothing to send, so only an error dialog is shown.
        if (mon.getBytesToRead() != 0) {
            timer.start();
            makeHeaders(files.toArray());
            processFormData();
            try {
                connection = postLocation.startsWith("https") ? 
                    new HTTPSConnection(postLocation) : new HTTPConnection(postLocation);
                // Runs before openConnection, because the proxy decides where the socket connects.
                proxyDetect(connection);
                connection.setAuth(auth);
                connection.openConnection();
                connection.initStream();
                connection.addHeader("Content-Type: multipart/form-data; boundary=" + boundary);

                // The 4 covers the CRLF that writeln appends after parentPart and the CRLF after the
                // closing boundary; any formData adds its own CRLF. Text is counted in the bytes
                // that writeln sends, which outnumber its characters for non-ASCII text.
                long len = mon.getBytesToRead() + getHeaderSize() + parentPart.toString().getBytes().length +
                        formData.toString().getBytes().length + (formData.length() != 0 ? 6 : 4);
                // The monitor's total becomes the whole body length, since writeln and sendFiles
                // also count header bytes into bytesWritten.
                mon.setBytesToRead(len);
                connection.addHeader("Content-Length: " + len);
                if (extraHeader != null) 
                    connection.addHeader(extraHeader);
                
                connection.endWrite();
                out = connection.getOut();
                
                writeln(out,parentPart.toString());
                if (formData != null && formData.length() != 0)
                    writeln(out,formData.toString());
                
                sendFiles(files.toArray(),out);
            
                // After a cancel no closing boundary is sent and no response is read.
                if (!mon.isCancelled()) {
                    writeln(out,"--" + boundary + "--");
                    out.write(CRLF);
                    out.flush();
                    connection.getIn();
                    connection.getHeaders();
                    done = true;
                    // The server's response body becomes the event message.
                    e.setMessage((String)connection.getContent());
                }
            } catch (java.io.IOException ex) {
                e.setMessage(null); // signal an error
                handleGenericError(ex);
            }
            // An error also reaches this point; unless the monitor reports a cancel, listeners get
            // uploadCompleted with a null message.
            if (mon.isCancelled()) {
                fireUploadCanceled(e);
            } else {
                fireUploadCompleted(e);
            }
        } else {
            JOptionPane.showMessageDialog(guiComponent,ResourceManager.getMessage("err.generic2"));
        }

        // Stops the progress timer and hides the monitor on every path.
        stopMe();
    }
    
    /**
     * Stops once the monitor refuses to continue. Directories get no header here; PosterPlus
     * overrides sendFile to send their contents through this method, so nested files take their
     * headers in the same depth-first order makeHeaders used.
     */
    public void sendFiles(Object[] files,OutputStream out) {
        File f;
        for (int i=0;i<files.length && mon.canContinue();i++) {
            try {
                f = (File)files[i];
                if (!f.isDirectory()) {
                    if (!CommonUtil.isAllowed(f)) continue;
                    byte[] hd = (byte[])headers.get(headerOffset);
                    out.write(hd);
                    out.write(CRLF);
                } 
                sendFile(f,out);
                if (!f.isDirectory()) {
                    out.write(CRLF);
                    // Counts the header and its two CRLFs; sendFile counts the file bytes.
                    bytesWritten += ((byte[])headers.get(headerOffset)).length + 4;
                    headerOffset++;
                }
            } catch (SocketException sex) {
                // Both handlers stop the monitor, which ends this loop.
                handleSocketError(sex);
            } catch (IOException ex) {
               handleGenericError(ex);
            }
        }
    }
    /**
     * Turns the "textFields" Hashtable in props into one part per field; title=Hi gives "--" +
     * boundary, CRLF, the Content-Disposition line naming "title", a blank line, then "Hi". Parts
     * are joined by CRLF with none after the last, since writeln adds it; the field order follows
     * the Hashtable's enumeration.
     */
    protected void processFormData() {
        Hashtable textFields = (Hashtable)props.get("textFields");
        String name;
        
        if (textFields == null || textFields.isEmpty())
            return;
        
        Enumeration iter = textFields.keys();
        while (true) {
            name = (String)iter.nextElement();
            formData.append("--" + boundary + new String(CRLF));
            formData.append("Content-Disposition: form-data; name=\"" + name + "\"");
            formData.append(new String(CRLF));
            formData.append(new String(CRLF));
            formData.append((String)textFields.get(name));
            if (!iter.hasMoreElements()) break;
            formData.append(new String(CRLF));
        }
    }
}
