package com.sylaza.dnd;

import com.sylaza.dnd.events.TransferEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Copies the files into the base directory on a background thread, then hands listeners a
 * TransferEvent.
 */
public class LocalTransfer extends FileTransfer {
  protected File baseDirectory;

  public void setBaseDirectory(String directory) {
    // Must be set before startUpload; every copied file lands directly in this directory.
    baseDirectory = new File(directory);
  }

  public void startUpload(final List files) {
    progressTimer.start();
    Thread t = new Thread() {
      public void run() {
        // out is null here; only directories receive it, while each plain file gets its own stream
        // in uploadFiles.
        uploadFiles(files.toArray(), null);
        fireTransferEvent(new TransferEvent(LocalTransfer.this));
        // This tells the progress timer to cancel on its next tick.
        running = true;
      }
    };
    t.start();
  }

  /**
   * Each plain file is copied into the base directory under its own name; a directory goes to
   * sendFile with out. An error is shown and the loop goes on with the next entry.
   */
  public void uploadFiles(Object[] selected, OutputStream out) {
    File file;
    for (int i = 0; i < selected.length; i++) {
      if (!progressDialog.isKeepGoing()) {
        break;
      }
      file = (File)selected[i];
      try {
        if (file.isDirectory()) {
          sendFile(file, out);
        } else {
          progressDialog.startTransfer(0, file.getName(), "");
          // A file with the same name already in the base directory is overwritten.
          OutputStream copy = new FileOutputStream(new File(baseDirectory, file.getName()));
          sendFile(file, copy);
          copy.close();
        }
      } catch (IOException e) {
        JOptionPane.showMessageDialog(parent, e.toString(), "An error has taken place", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
