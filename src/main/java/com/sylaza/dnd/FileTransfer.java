/*
 * Base for file uploads, holding the state every transfer shares: a progress dialog, byte
 * counters, the listener list and a Swing timer. createTransfer picks the subclass from the
 * settings mode and the URL scheme; subclasses supply startUpload, which here does nothing.
 * sendFile streams a file into a stream and adds to bytesDone under lock, and every 100 ms the
 * timer copies bytesDone into the dialog. Once running turns true, the next tick calls cancel,
 * which stops the timer, hides the dialog and resets bytesDone.
 */
package com.sylaza.dnd;

import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.dnd.events.TransferListener;
import com.sylaza.net.TransferProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.Timer;

public class FileTransfer {
  protected final static byte[] CRLF = new byte[]{'\r', '\n'};
  protected TransferProgressDialog progressDialog = new TransferProgressDialog();
  protected boolean running = false;
  protected long bytesDone = 0;
  protected Vector listeners = new Vector();

  /**
   * Guards bytesDone and running, which the worker thread writes while the timer reads them on the
   * Swing event thread.
   */
  protected Object lock = new Object();
  protected JComponent parent = null;
  protected long bytesSent = 0;
  protected String url = "";
  protected String cssUrl;
  protected FileNameMap mimeMap;

  public void addListener(TransferListener l) {
    // Listeners are added to a copy that then replaces the field, so a Vector already being walked
    // is not changed; a listener already present is not added twice.
    Vector v = (listeners == null) ? new Vector(2) :
        (Vector)listeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      listeners = v;
    }
  }

  Timer progressTimer = new Timer(100, new ActionListener() {
    public void actionPerformed(ActionEvent ae) {
      synchronized (lock) {
        if (running) {
          cancel();
          return;
        }
        // The dialog is shown only once some bytes have been counted.
        if (bytesDone > 0) {
          progressDialog.updateProgress((int)bytesDone);
          if (!progressDialog.isShowing()) {
            progressDialog.setVisible(true);
          }
        }
      }
    }
  });


  protected int transferType = 0;
  protected boolean showProgress = true;
  protected boolean skipErrors = false;

  public FileTransfer() {
    mimeMap = URLConnection.getFileNameMap();
  }

  public void cancel() {
    synchronized (lock) {
      progressTimer.stop();
      bytesDone = 0;
      progressDialog.setVisible(false);
      running = false;
    }
  }

  protected void fireTransferEvent(TransferEvent evt) {
    if (listeners != null) {
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((TransferListener)listeners.elementAt(i)).onTransferEvent(evt);
      }
    }
  }

  public static FileTransfer createTransfer(ConnectionSettings settings, String urlString) {
    FileTransfer transfer;
    if ((settings != null) && (settings.getMode() != 0)) {
      if (urlString.startsWith("ftp://")) {
        transfer = new FtpFolderUpload();
      } else {
        transfer = new LocalFolderTransfer();
        ((LocalTransfer)transfer).setBaseDirectory(settings.getDirectory());
      }
    } else {
      if (urlString.startsWith("ftp://")) {
        transfer = new FtpTransfer();
      } else {
        transfer = new LocalTransfer();
        // Without settings there is no directory, and files are copied into the working one.
        if (settings != null) {
          ((LocalTransfer)transfer).setBaseDirectory(settings.getDirectory());
        }
      }
    }
    transfer.setUrl(urlString);
    // The settings object is registered as a listener, so it receives the transfer's events.
    if (settings != null) {
      transfer.addListener(settings);
    }
    return transfer;
  }

  public void startUpload(List files) {

  }

  protected void writeCommand(OutputStream out, String command) throws IOException, UnsupportedEncodingException {
    out.write(command.getBytes());
    out.write(CRLF);
    // Bytes are counted in the default charset plus two for CRLF, so "quit" adds 6 to bytesSent.
    bytesSent += command.getBytes().length + 2;
  }

  public void setUrl(String urlString) {
    url = urlString;
  }

  /**
   * Reads in chunks of up to 512 bytes. Cancellation is checked after every read, so it takes
   * effect within one buffer.
   */
  protected void sendFile(File file, OutputStream out) throws IOException {
    int bufferSize = 512;
    int amountRead;
    FileInputStream in = new FileInputStream(file);
    byte[] buffer = new byte[bufferSize];
    // The file is closed however the loop ends: at the end, on a cancel or on an error.
    try {
      if (!file.isDirectory()) {
        while (true) {
          amountRead = in.read(buffer, 0, bufferSize);
          // A cancel seen here drops the bytes just read, so they are neither written nor counted.
          if (!progressDialog.isKeepGoing()) {
            return;
          }
          // only -1 marks the end of the file; a short read may come before it
          if (amountRead == -1) {
            break;
          }
          out.write(buffer, 0, amountRead);
          bytesSent += amountRead;
          Thread.yield();
          // bytesDone is what the timer shows, so it is updated under the same lock the timer
          // takes.
          synchronized (lock) {
            bytesDone += amountRead;
          }
        }
      }
    } finally {
      in.close();
    }
  }

  public void setCssUrl(String s) {
    cssUrl = s;
  }

  public void setTransferType(int transferType) {
    this.transferType = transferType;
  }

  public void setShowProgress(boolean showProgress) {
    this.showProgress = showProgress;
  }

  public void setSkipErrors(boolean skipErrors) {
    this.skipErrors = skipErrors;
  }

  /**
   * The total goes straight to the dialog, which needs it above zero before the bar can move.
   */
  public void setTotalSize(long totalSize) {
    progressDialog.setTotal(totalSize);
  }
}
