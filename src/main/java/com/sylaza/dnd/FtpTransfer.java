/*
 * Uploads a list of files to an FTP server on a new thread. startUpload starts the progress timer;
 * the worker then connects to remotePath, logs in, switches to binary type and passive mode, and
 * sends each file with STOR over its own data connection. It then lists the current remote folder
 * into an HTML table carried as the event's message, sends quit, and closes the control socket in
 * finally. Listeners get the event after success or a caught IOException, and running is then set
 * so the timer closes the dialog.
 */
package com.sylaza.dnd;

import com.sylaza.dnd.FTPConnection.DataConnection;
import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.net.FtpListingEntry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class FtpTransfer extends FileTransfer {
  String remotePath;
  FTPConnection ftpConnection;

  public void startUpload(final List files) {

    progressTimer.start();
    // The worker reads its own files field, filled by setFiles before the thread starts, rather
    // than the parameter.
    WorkerThread worker = new WorkerThread() {


      List files;

      public void setFiles(List files) {
        this.files = files;
      }

      public void run() {
        TransferEvent evt = new TransferEvent(this);
        try {
          URL location = new URL(remotePath);
          ftpConnection = new FTPConnection();
          ftpConnection.setLocation(location);
          ftpConnection.openConnection();
          ftpConnection.initStream();
          // The URL's user info gives the login; without it the login is anonymous.
          String[] userInfo = (location.getUserInfo() == null) ? new String[] {"anonymous"}
              : location.getUserInfo().split(":", 2);
          // The user info splits at the first colon only: "bob:a:b" logs in as bob with password
          // "a:b", and "bob" alone sends a null password.
          if (!ftpConnection.login(userInfo[0], (userInfo.length == 1) ? null : userInfo[1])) {
            throw new IOException(ftpConnection.getLastMessage());
          }
          // Binary type makes the server store the bytes unchanged.
          ftpConnection.type("I");
          // As in FTPPoster, a failed change to the URL's folder is only shown, and the upload goes
          // to the login directory.
          if (!ftpConnection.cdhome()) {
            JOptionPane.showMessageDialog(parent, ftpConnection.getLastMessage());
          }
          // Passive mode is set before uploadList opens any data connection.
          ftpConnection.setConnectMode(FTPConnection.PASV_MODE);
          OutputStream out = ftpConnection.getOut();
          uploadList(files, out);
          // A null listing leaves the event's message null.
          List listing = ftpConnection.list("");
          FtpListingEntry item;
          if (listing != null) {
            StringBuffer buf = new StringBuffer();
            buf.append("<html><head><title>File Upload Handler</title>");
            if (cssUrl != null) {
              buf.append("<link rel='stylesheet' type='text/css' href='" + cssUrl + "'>");
            }
            buf.append("</head><body>");
            buf.append("<table border=1 width='99%'>");
            buf.append("<tr><td colspan='2' class='th'>Directory listing</td></tr>");
            buf.append("<tr>");
            buf.append("<td class='th2'><nobr>File Name</nobr></td>");
            buf.append("<td class='th2'><nobr>File size</nobr></td>");
            buf.append("</tr>");
            Iterator i = listing.iterator();
            int l = 0;
            String rowTag = "";
            while (i.hasNext()) {
              item = (FtpListingEntry)i.next();
              // Rows alternate classes, starting with t1 for the first entry.
              if (l++ % 2 == 0) {
                rowTag = "<tr class='t1'>";
              } else {
                rowTag = "<tr class='t2'>";
              }
              buf.append(rowTag + "<td>" + escapeHtml(item.getName()) + "</td>");
              buf.append("<td>" + item.getAttributes().getSize() + "</td></tr>");
            }
            buf.append("</table></html>");
            evt.setMessage(buf.toString());
          }
          writeCommand(out,"quit");
          out.close();
          ftpConnection.getIn().close();
        } catch (java.net.ConnectException e) {
          JOptionPane.showMessageDialog(parent, e.getMessage());
        } catch (java.net.UnknownHostException e) {
          JOptionPane.showMessageDialog(parent, e.getMessage());
        } catch (java.io.IOException e) {
          JOptionPane.showMessageDialog(parent, e.getMessage());
        } finally {
          // The control connection is closed after a failure too.
          if (ftpConnection != null && ftpConnection.sock_control != null) {
            try {
              ftpConnection.sock_control.close();
            } catch (IOException e) {
            }
          }
        }
        // Listeners are called on this worker thread, not on the Swing event thread.
        fireTransferEvent(evt);
        running = true;
      }
    };
    worker.setFiles(files);
    Thread t = new Thread(worker);
    t.start();
  }

  /**
   * Holds the file list for a worker; its own run does nothing, so startUpload supplies the body.
   */
  class WorkerThread implements Runnable {
    public void setFiles(List files) {
      this.files = files;
    }

    List files;

    public void run() {

    }
  }

  public void uploadList(List selected, OutputStream out) {
    uploadFiles(selected.toArray(), out);
  }

  /**
   * Files go one at a time, each on a fresh data connection, and a cancel is checked before each.
   * A null data connection skips the file, an IOException is shown and the loop goes on, and a
   * failed reply after the data ends stops the whole list.
   */
  public void uploadFiles(Object[] selected, OutputStream out) {
    OutputStream dataPipe;
    File file;
    for (int i = 0; i < selected.length; i++) {
      if (!progressDialog.isKeepGoing()) {
        break;
      }
      try {
        file = (File)selected[i];
        if (file.isDirectory()) {
          sendFile(file, out);
        } else {
          DataConnection data = ftpConnection.makeDataConnection();
          if (data != null) {
            try {
              // any type other than 1 is shown as an upload
              progressDialog.startTransfer(0, file.getName(), "");
              writeCommand(out, "STOR " + file.getName());

              if (ftpConnection.isOk()) {
                dataPipe = data.getOutputStream();
                sendFile(file, dataPipe);
                // The data stream is closed before the reply is checked again, so that check comes
                // after the whole file was sent.
                dataPipe.close();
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
        JOptionPane.showMessageDialog(parent, e.toString(), "An error has taken place", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * The full URL is kept as remotePath and given to FTPConnection when the worker connects; its
   * path names the folder that receives the files.
   */
  public void setUrl(String url) {
    this.remotePath = url;
  }

  /**
   * Null becomes an empty string. For example, "a<b&c" becomes "a&lt;b&amp;c". Both quote kinds
   * are escaped as well, so a value can sit inside a quoted attribute.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return "";
    }
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
