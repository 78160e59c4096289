package com.sylaza.dnd;

import com.sylaza.dnd.FTPConnection.DataConnection;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JOptionPane;

/**
 * Adds folder support to FtpTransfer. A directory is recreated on the server and its contents are
 * uploaded into it, recursing through uploadFiles and sendFile.
 */
public  class FtpFolderUpload extends FtpTransfer {
  protected void sendFile(File file, OutputStream out) throws IOException {
    if (file.isDirectory()) {
      ftpConnection.mkdir(file.getName());
      // Only a successful cwd decides whether the contents are uploaded; the result of mkdir is not
      // checked.
      if (ftpConnection.cwd(file.getName())) {
        File[] list = file.listFiles();
        // An unreadable directory lists nothing.
        if (list != null)
          uploadFiles(list,out);
        // Stepping back to the parent keeps later entries of the same list in the directory the
        // walk started from.
        ftpConnection.cwd("..");
      }
    } else {
      super.sendFile(file, out);
    }
  }

  public void uploadFiles(Object[] selected,OutputStream out) {
    OutputStream dataPipe;
    File file;
    for (int i=0; i < selected.length; i++) {
      if (!progressDialog.isKeepGoing()) {
        break;
      }
      file = (File)selected[i];
      try {
        if (file.isDirectory()) {
          sendFile(file,out);
        } else {
          DataConnection data = ftpConnection.makeDataConnection();
          if (data != null) {
            try {
              // any type other than 1 is shown as an upload
              progressDialog.startTransfer(0,file.getName(),"");

              writeCommand(out,"STOR " + file.getName());
              if (ftpConnection.isOk()) {
                dataPipe = data.getOutputStream();
                sendFile(file,dataPipe);
                dataPipe.close();
                // A server that is not ready after a file ends the whole upload, including any
                // remaining entries.
                if (!ftpConnection.isOk()) {
                  return;
                }
              }
            } finally {
              // The data connection is closed whether the file went or failed.
              data.close();
            }
          }
        }
      } catch (IOException e) {
        JOptionPane.showMessageDialog(parent,e.toString(),"An error has taken place",JOptionPane.ERROR_MESSAGE);
      }
    }
  }

}
