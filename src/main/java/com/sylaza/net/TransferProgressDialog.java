/*
 * Shows a non-modal Swing dialog with a progress bar scaled 0 to 1000, labels for the total and
 * transferred sizes, and a Cancel button. Cancel only clears keepGoing; transfer code polls
 * isKeepGoing and stops, and startTransfer sets the flag back to true. The bar moves only after
 * setTotal has given a total above zero, since updateProgress divides by it.
 */
package com.sylaza.net;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class  TransferProgressDialog {
  JDialog dialog;
  private JProgressBar progressBar = new JProgressBar();
  long totalBytes;
  long doneBytes;
  private JPanel panel = new JPanel();
  private GridBagLayout layout = new GridBagLayout();
  private JLabel messageLabel = new JLabel();
  private JButton cancelButton = new JButton();
  private JLabel titleLabel = new JLabel();
  private JLabel bytesLabel = new JLabel();
  private boolean keepGoing = true;
  private JLabel statusLabel = new JLabel();

  public TransferProgressDialog() {
    // The owner is a new Frame that is not kept, and false makes the dialog non-modal so it does
    // not block the caller.
    dialog = new JDialog(new Frame(), "progress bar", false);
    buildLayout();
  }

  public void startTransfer(int type, String path, String server) {
    if (type == 1) {
      dialog.setTitle("Download in Progress");
      titleLabel.setText("Down Load");
    } else {
      dialog.setTitle("Upload in Progress");
      titleLabel.setText("Up Load");
    }
    messageLabel.setText(shortenName(path));
    progressBar.setMaximum(1000);
    dialog.setSize(400, 160);
    // Resetting the flag here means a cancel from an earlier file does not carry over to this one.
    keepGoing = true;
    setVisible(true);
  }

  public boolean updateProgress(long done) {
    doneBytes = done;
    if (totalBytes > 0) {
      // Per mille of the total: 250000 done of 1000000 gives 250. A result of 0 is not set, so the
      // bar keeps its last value.
      int progress = (int)(doneBytes * 1000 / totalBytes);
      if (progress > 0) {
        progressBar.setValue(progress);
      }
    }
    Thread.yield();
    updateStatus();
    return keepGoing;
  }

  private void buildLayout() {
    Dimension labelSize = new Dimension(160, 20);
    progressBar.setMinimumSize(new Dimension(200, 25));
    progressBar.setPreferredSize(new Dimension(200, 14));
    panel.setLayout(layout);
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });
    panel.setMinimumSize(new Dimension(180, 120));
    panel.setPreferredSize(new Dimension(180, 90));
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    // Grid rows: 0 title, 1 file name, 2 total size then status, 3 bar then Cancel.
    panel.add(messageLabel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(4, 4, 0, 0), 0, 0));
    panel.add(progressBar, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    panel.add(titleLabel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(4, 4, 0, 0), 0, 0));
    dialog.getContentPane().add(panel);
    panel.add(bytesLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(4, 4, 0, 0), 0, 0));
    panel.add(cancelButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));
    panel.add(statusLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
        new Insets(4, 4, 0, 0), 0, 0));

  }

  void onCancel(ActionEvent e) {
    // Cancelling only sets the flag; nothing is stopped or hidden here.
    keepGoing = false;
  }

  public long getTotal() {
    return totalBytes;
  }

  public void setTotal(long size) {
    totalBytes = size;
    StringBuffer buf = new StringBuffer();
    appendSize(buf, size);
    bytesLabel.setText(buf.toString() + " ");
  }

  private void updateStatus() {
    StringBuffer buf = new StringBuffer();
    buf.append(" total ");
    appendSize(buf, doneBytes);
    buf.append(" transferred");
    statusLabel.setText(buf.toString());
  }

  private void appendSize(StringBuffer buf, long size) {
    // Decimal units with truncation: 12345678 gives "12Mb", 250000 gives "250Kb", and 100000 is
    // not above the bound, so it gives "100000 bytes".
    if (size > 10000000) {
      buf.append(Long.toString(size / 1000000) + "Mb");
    } else if (size > 100000) {
      buf.append(Long.toString(size / 1000) + "Kb");
    } else {
      buf.append(Long.toString(size) + " bytes");
    }
  }

  public boolean isKeepGoing() {
    return keepGoing;
  }

  public boolean isShowing() {
    // False before the dialog exists as well as while it is hidden.
    return (dialog != null) && dialog.isVisible();
  }

  public void setVisible(boolean b) {
    dialog.setVisible(b);
  }

  private String shortenName(String fileName) {
    // Names of 31 characters or more keep their first and last 14 around "...", so a 40-character
    // name becomes 31 characters.
    if (fileName.length() < 31) {
      return fileName;
    }
    StringBuffer buf = new StringBuffer();
    buf.append(fileName.substring(0, 14));
    buf.append("...");
    buf.append(fileName.substring(fileName.length() - 14, fileName.length()));
    return buf.toString();
  }
}
