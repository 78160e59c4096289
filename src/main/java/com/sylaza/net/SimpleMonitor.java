/*
 * Shows upload progress for an applet in a 500 by 180 dialog: a wait message, a progress bar
 * beside a cancel button, an estimate of time left and an HTML pane loaded from the applet's code
 * base. jbInit builds the layout into the inherited dia and jp_main, initMonitor sets the message
 * as each file starts, and count refreshes the estimate on each call. Links in the pane open only
 * after setApplet has stored the applet, since the link listener reads that field.
 */
package com.sylaza.net;

import com.lanrira.upload.ResourceManager;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class SimpleMonitor extends ProgressMonitorImpl {

    /**
     * Set only in setApplet, after its page has loaded; the link listener in jbInit takes its
     * applet context from here.
     */
    private Applet applet;
    JEditorPane pane_HTMLButton;

    public SimpleMonitor() {
        // The pattern formats a duration held as milliseconds in a Date, and GMT keeps the local
        // offset out. Minutes are minute of the hour, so 3,700,000 ms (61 min 40 s) prints as
        // 01min 40sec.
        dateFormat = new SimpleDateFormat("mm'min' ss'sec'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
    }

    public boolean count(long count) {
        super.count(count);
        elapsed = System.currentTimeMillis() - startTime;
        // Bytes per second, from bytes read so far over elapsed milliseconds; 51200 bytes in 2000
        // ms gives 25600. A zero interval keeps the last speed, as it would divide by zero.
        if (elapsed != 0)
            speed = (bytesRead * 1000) / elapsed;
        // Time left in ms is remaining bytes over speed: 1,000,000 bytes left at 25600 bytes per
        // second gives about 39062 ms, which shows as the less-than-a-minute phrase. With no speed
        // yet the estimate is 0, shown as 00min 00sec.
        if (speed > 0) {
            left = ((bytesToRead - bytesRead) * 1000) / speed;
        } else {
            left = 0;
        }
        StringBuffer txt = new StringBuffer("<html><b>")
                .append(ResourceManager.getMessage("mess.left"))
                .append("</b><html>: ");
        // The phrase is shown only for an estimate strictly between 0 and 60000 ms. A zero,
        // negative or longer estimate goes through the mm/ss format.
        if (!(left <= 0 || left >= 60000)) {
            txt.append("Less than a minute");
        } else {
            // A negative estimate is turned into zero before formatting; an hour or more wraps, as
            // the minutes field holds minute of the hour.
            txt.append(dateFormat.format(new Date(left < 0 ? 0 : left)));
        }
        jlb_timeLeft.setText(txt.toString());
        return canContinue;
    }

    public void initMonitor(String src, String dest) {

        // The counter still advances, though this monitor's message is the same fixed text for
        // every file.
        filesUploaded++;
        jlb_filename.setText("<html><b>Please wait while your upload completes</b></html>");
        jp_main.revalidate();
    }

    protected void jbInit() {
        pane_HTMLButton = new JEditorPane();
        pane_HTMLButton.setEditable(false);
        pane_HTMLButton.setPreferredSize(new Dimension(480, 25));
        pane_HTMLButton.setMaximumSize(new Dimension(480, 25));
        pane_HTMLButton.setBorder(null);
        pane_HTMLButton.setOpaque(false);

        // Only ACTIVATED events open a page, in a new browser window through the applet context;
        // other event types, and a missing context, are ignored.
        pane_HTMLButton.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                URL u = e.getURL();
                AppletContext cxt = applet.getAppletContext();
                if (cxt != null) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        cxt.showDocument(u, "_blank");
                    }
                }
            }
        });


        // Vertical stack with 10 pixel gaps: message label, a row of bar and cancel button,
        // time-left label, then the HTML pane.
        this.jp_main.setLayout(new javax.swing.BoxLayout(jp_main, BoxLayout.Y_AXIS));
        Dimension panel_size = new Dimension(500, 180);
        jp_main.setMaximumSize(panel_size);
        jp_main.setMinimumSize(panel_size);
        jp_main.setPreferredSize(panel_size);
        jp_main.setOpaque(false);
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.X_AXIS));
        jPanel2.add(jProgressBar1);
        jPanel2.add(Box.createRigidArea(new Dimension(10, 0)));
        jPanel2.add(btn_cancel);
        jPanel2.setOpaque(false);
        jPanel2.setMaximumSize(new Dimension(480, 30));

        jp_main.add(Box.createRigidArea(new Dimension(0, 10)));
        jp_main.add(jlb_filename);
        jp_main.add(Box.createRigidArea(new Dimension(0, 10)));
        jp_main.add(jPanel2);
        jp_main.add(Box.createRigidArea(new Dimension(0, 10)));
        jp_main.add(jlb_timeLeft);
        jp_main.add(Box.createRigidArea(new Dimension(0, 10)));
        jp_main.add(pane_HTMLButton);

        dia.getContentPane().add(jp_main);

        // The panel's font is enlarged by two points first; the labels, button and bar are then
        // given a null font so each inherits this one from its parent.
        Font f = jp_main.getFont();
        jp_main.setFont(f.deriveFont(Font.PLAIN, f.getSize() + 2));
        jlb_filename.setFont(null);
        jlb_trans.setFont(null);
        jlb_timeLeft.setFont(null);
        jlb_timeElapsed.setFont(null);

        jp_main.setAlignmentX(JPanel.RIGHT_ALIGNMENT);
        // BoxLayout lines children up by their X alignment, so all get LEFT to share one left
        // edge.
        jlb_filename.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        jlb_trans.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        jlb_timeLeft.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        jlb_timeElapsed.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        jPanel2.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        pane_HTMLButton.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        btn_cancel.setFont(null);
        btn_cancel.setText("Cancel");

        jProgressBar1.setMaximumSize(new Dimension(380, 25));
        jProgressBar1.setMinimumSize(new Dimension(380, 25));
        jProgressBar1.setPreferredSize(new Dimension(380, 25));
        jProgressBar1.setFont(null);

        dia.setSize(500, 180);
    }

    /**
     * Names shorter than maxLength are returned unchanged. Longer ones keep their first 12 and
     * last 12 characters around "...", 27 characters, or fewer for a maxLength under 27.
     */
    protected String getBriefName(String name, int maxLength) {
        if (name.length() < maxLength) {
            return name;
        } else {
            StringBuffer sb = new StringBuffer();
            // At most 12 characters at each end, fewer where that would not fit in maxLength.
            int keep = Math.min(12, (maxLength - 3) / 2);
            // With maxLength 20, keep is min(12, 8) = 8, so a 40-character name becomes 8 + 3 + 8
            // = 19 characters.
            sb.append(name.substring(0, keep));
            sb.append("...");
            sb.append(name.substring(name.length() - keep, name.length()));
            return sb.toString();
        }
    }

    protected String getFormatedSize(long length) {

        // Bytes become binary megabytes: 5,242,880 bytes is 5.00Megs, with the decimal separator
        // of the default locale.
        int mb = 1048576;//1024*1024;
        return numberFormat.format(((float) length / mb)) + "Megs";
    }

    public void setApplet(Applet applet) {
        // Loading the page and storing the applet share the try, so if any step throws, the
        // exception is dropped and the applet field keeps its previous value.
        try {
            URL codebase = applet.getCodeBase();
            // A code base URL with no explicit port reports -1, so port 80 is written into the
            // link instead.
            int port = codebase.getPort() == -1 ? 80 : codebase.getPort();
            String link = "http://" + codebase.getHost() + ":" + port + codebase.getPath() + "/link.html";
            pane_HTMLButton.setPage(link);
            this.applet = applet;
        } catch (Exception ex) {

        }
    }
}
