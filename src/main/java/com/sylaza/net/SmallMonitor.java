/*
 * Shows upload progress in a compact 230 by 112 panel: the shortened source name with its file
 * number, a progress bar with an icon-only cancel button, bytes sent against the total, time
 * elapsed and time left. jbInit builds the layout into the inherited dia and jp_main, initMonitor
 * labels each file as it starts, and count refreshes the figures on each call.
 */
package com.sylaza.net;

import com.lanrira.upload.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class SmallMonitor extends ProgressMonitorImpl {

    public SmallMonitor() {
        // Elapsed and remaining durations are formatted from milliseconds in GMT so no local
        // offset is added; 75,000 ms prints as 01min 15sec.
        dateFormat = new SimpleDateFormat("mm'min' ss'sec'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
    }

    public boolean count(long count) {
        super.count(count);
        elapsed = System.currentTimeMillis() - startTime;
        jlb_timeElapsed.setText("Time Elapsed: " + dateFormat.format(new Date(elapsed)));
        // Bytes per second; 10240 bytes in 1000 ms gives 10240. A zero interval keeps the last
        // speed, as it would divide by zero.
        if (elapsed != 0)
            speed = (bytesRead * 1000) / elapsed;
        // Time left in ms is remaining bytes over speed: 2,048,000 bytes left at 10240 bytes per
        // second gives 200,000 ms, shown as 03min 20sec. Unlike SimpleMonitor, every estimate goes
        // through the mm/ss format.
        if (speed > 0) {
            left = ((bytesToRead - bytesRead) * 1000) / speed;
        } else {
            left = 0;
        }
        StringBuffer txt = new StringBuffer();
        txt.append(ResourceManager.getMessage("mess.left"));
        txt.append(": ");
        // A negative estimate is shown as zero.
        txt.append(dateFormat.format(new Date(left < 0 ? 0 : left)));
        jlb_timeLeft.setText(txt.toString());

        // Only the sent amount is converted here; s_bytesToRead is appended as it stands.
        jlb_trans.setText(ResourceManager.getMessage("status") + ": " + getFormatedSize(bytesRead) + " of " + s_bytesToRead);
        return canContinue;
    }

    public void initMonitor(String src, String dest) {

        // The counter advances before it is shown, so the label counts the file now starting.
        filesUploaded++;
        StringBuffer buf = new StringBuffer();
        // Long source names are cut to fit the narrow label.
        buf.append(getBriefName(src, 31));

        buf.append(" (");
        buf.append(filesUploaded);
        buf.append(" of ");
        buf.append(filesToUpload);
        buf.append(")");

        jlb_filename.setText(buf.toString());
        jp_main.revalidate();
    }

    protected void jbInit() {
        this.jp_main.setLayout(new javax.swing.BoxLayout(jp_main, BoxLayout.Y_AXIS));
        Dimension panel_size = new Dimension(230, 112);
        jp_main.setMaximumSize(panel_size);
        jp_main.setMinimumSize(panel_size);
        jp_main.setPreferredSize(panel_size);
        jPanel2.add(jProgressBar1, null);
        jPanel2.add(btn_cancel, null);
        jPanel2.setOpaque(false);
        jPanel2.setMaximumSize(new Dimension(230, 22));

        // Vertical stack with 2 pixel gaps: file name, bar and button row, bytes sent, elapsed
        // time, time left.
        jp_main.add(Box.createRigidArea(new Dimension(0, 2)));
        jp_main.add(jlb_filename);
        jp_main.add(Box.createRigidArea(new Dimension(0, 2)));
        jp_main.add(jPanel2);
        jp_main.add(Box.createRigidArea(new Dimension(0, 2)));
        jp_main.add(jlb_trans);
        jp_main.add(Box.createRigidArea(new Dimension(0, 2)));
        jp_main.add(jlb_timeElapsed);
        jp_main.add(Box.createRigidArea(new Dimension(0, 2)));
        jp_main.add(jlb_timeLeft);

        dia.getContentPane().add(jp_main);

        Font f = jp_main.getFont();
        // The panel font shrinks by one point, and the labels, button and bar are given a null
        // font so they inherit it from their parent.
        jp_main.setFont(f.deriveFont(Font.PLAIN, f.getSize() - 1));
        jlb_filename.setFont(null);
        jlb_trans.setFont(null);
        jlb_timeLeft.setFont(null);
        jlb_timeElapsed.setFont(null);

        // Centred X alignment under BoxLayout puts the labels in the middle of the narrow panel.
        jlb_filename.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        jlb_trans.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        jlb_timeLeft.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        jlb_timeElapsed.setAlignmentX(JPanel.CENTER_ALIGNMENT);


        btn_cancel.setFont(null);
        btn_cancel.setBackground(new Color(153, 102, 51));
        btn_cancel.setText("");
        // The button shows only an image loaded from the class path, with no margin around it.
        btn_cancel.setIcon(new ImageIcon(getClass().getResource("/images/x.jpg")));
        btn_cancel.setMargin(new Insets(0, 0, 0, 0));

        jProgressBar1.setForeground(Color.blue);
        jProgressBar1.setMaximumSize(new Dimension(180, 15));
        jProgressBar1.setMinimumSize(new Dimension(180, 15));
        jProgressBar1.setPreferredSize(new Dimension(180, 15));
        jProgressBar1.setFont(null);

        dia.setSize(230, 115);
    }

    protected String getBriefName(String name, int maxLength) {
        if (name.length() < maxLength) {
            return name;
        } else {
            StringBuffer sb = new StringBuffer();
            // At most 12 characters at each end, fewer where that would not fit in maxLength.
            int keep = Math.min(12, (maxLength - 3) / 2);
            // For the 31 passed by initMonitor, keep is min(12, 14) = 12, so a 40-character name
            // becomes 12 + 3 + 12 = 27 characters.
            sb.append(name.substring(0, keep));
            sb.append("...");
            sb.append(name.substring(name.length() - keep, name.length()));
            return sb.toString();
        }
    }

    protected String getFormatedSize(long length) {

        int mb = 1048576;//1024*1024;
        // 5,242,880 bytes is 5.00Megs; the separator follows the default locale.
        return numberFormat.format(((float) length / mb)) + "Megs";
    }
}
