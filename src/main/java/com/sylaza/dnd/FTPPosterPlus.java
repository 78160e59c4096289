/*
 * Extends the uploader to whole directory trees. sendFile turns a directory into MKD, CWD, an
 * upload of its children through sendFiles, and CWD .. back. Nested folders therefore recurse
 * through the same pair of methods on the control stream. sendFiles matches the parent's loop,
 * except that SIZE is asked only when resuming is on and progress is added to bytesWritten.
 */
package com.sylaza.dnd;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;

import javax.swing.JOptionPane;

public class FTPPosterPlus extends FTPPoster {
    protected void sendFile(File f, OutputStream out) throws IOException {
        if(f.isDirectory()) {
            // MKD's reply is read but its result ignored, so a folder that already exists is still
            // entered; if CWD fails, the folder's contents are skipped.
            connection.mkdir(f.getName());
            if(connection.cwd(f.getName())) {
                File[] files = f.listFiles();
                // An unreadable directory lists nothing.
                if(files != null)
                    sendFiles(files, out);
                // Return to original directory
                connection.cwd("..");
            }
        } else super.sendFile(f, out);
    }

    public void sendFiles(Object[] files, OutputStream out) {
        PrintWriter writer = new PrintWriter(out);

        for(int i=0; i<files.length && mon.canContinue(); i++) {
            File f = (File) files[i];
            try {
                if(!f.isDirectory()) {
                    FTPConnection.DataConnection sock_data = connection.makeDataConnection();
                    if(sock_data != null) {
                        try {
                            // Has the file already been partially uploaded?
                            if(resumable) {
                                // Asked only when resuming; otherwise STOR overwrites any remote
                                // copy. With 1000 bytes local and 400 remote, 400 is added to
                                // bytesWritten and APPE resumes at 400; an equal size adds the
                                // whole length and skips the file.
                                long remoteLength = connection.getSize(f.getName());
                                if(remoteLength < f.length()) {
                                    bytesWritten += remoteLength;
                                    seekPos = remoteLength;
                                    writer.write("APPE "+f.getName());
                                }
                                else
                                  if(remoteLength == f.length())
                                    // the file is already on the server, just skip it.
                                    { bytesWritten += remoteLength; continue; }
                                  else
                                    writer.write("STOR "+f.getName());
                            }
                            else writer.write("STOR "+f.getName());
                            writer.write("\r\n");
                            writer.flush();
                            // Read response from server
                            if(connection.isOk()) {
                                OutputStream data_out = sock_data.getOutputStream();
                                sendFile(f, data_out);
                                data_out.close();

                                if(connection.check_reply("226"))
                                    continue;
                            }
                        } finally {
                            // Closed whether the file went, was skipped or failed.
                            sock_data.close();
                        }
                    }
                    mon.setCanContinue(false);
                    JOptionPane.showMessageDialog(guiComponent,
                           connection.getLastMessage(), "Upload Failed", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                else sendFile(f, out);
            } catch(SocketException sex) {
                handleSocketError(sex);
            }
             catch(IOException ex) {
                handleGenericError(ex);
             }
        }
    }
}
