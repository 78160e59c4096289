/*
 * Text progress window: a labelled grid shows the file name with its "n of m" position, bytes sent
 * of the total, elapsed time, time left and speed, with the bar and cancel button below. The
 * counters filesToUpload and filesUploaded feed the position text, setBytesToRead caches the
 * formatted total, and each count call recomputes timing from the startTime set when the window
 * was shown. showComplete replaces the time-left row with the number of files sent.
 */
package com.sylaza.net;

import com.lanrira.upload.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ProgressMonitorImpl extends AbstractProgressMonitor
{

    protected GridBagLayout gridBagLayout1 = new GridBagLayout();
    protected JLabel jlb_download = new JLabel();
    protected JLabel jlb_timeElapsed = new JLabel();
    protected JLabel jlb_timeLeft = new JLabel();
    protected JLabel jlb_trans = new JLabel();
    protected JLabel jlb_labelTimeLeft = new JLabel();
    protected JLabel jlb_labelStatus = new JLabel();
    protected JLabel jlb_labelTimeElapsed = new JLabel();

    protected JPanel jPanel2 = new JPanel();


    public ProgressMonitorImpl()
    {
        super();
        jbInit();
    }


    public void initMonitor(String filename, String dest)
    {
        // Incremented before display, so the first file reads "(1 of N)", where N comes from
        // setFilesToUpload.
        filesUploaded++;

        StringBuffer buf = new StringBuffer();
        buf.append(getBriefName(filename,31));
        buf.append(" (");
        buf.append(filesUploaded);
        buf.append(" "+rman.getMessage("of")+" ");
        buf.append(filesToUpload);
        buf.append(")");
        
        jlb_filename.setText(buf.toString());
    }

    public void setMonitorType(int op)
    {
        if (op==1)
        {
            jlb_download.setText( 
            rman.getMessage("download")+":");
        }
        else
            jlb_download.setText(
            rman.getMessage("upload")+":");

        // The base call sets the title and shows the window, which restarts the clock.
        super.setMonitorType(op);
    }

    public void initMonitor(File src, String dest)
    {
        initMonitor(src.getName(), dest);
    }


    public boolean count(long count)
    {
        super.count(count);
        // Time since the window was last shown.
        elapsed = System.currentTimeMillis() - startTime;

        // Bytes per second; with zero elapsed the previous speed is kept. 500,000 bytes in 2,000
        // ms gives 250,000.
        if (elapsed!=0)
            speed = bytesRead * 1000 / elapsed;

        // Milliseconds left at the current speed: (1,000,000 - 500,000) * 1000 / 250,000 = 2,000,
        // shown as 00:00:02.
        if (speed>0)
            left = (bytesToRead-bytesRead) * 1000 / speed;
        else
            left = 0;


        jlb_timeElapsed.setText( dateFormat.format(new Date(elapsed) ) );

        StringBuffer txt = new StringBuffer();
        // Clamped at zero for the case where more bytes were reported than the total.
        txt.append(dateFormat.format(new Date((left < 0) ? 0 : left ) ));
        txt.append(" ( at ");
	// A speed of 250,000 is shown as 244 followed by the kb text.
	txt.append(getFormatedSize(speed));
        txt.append("/s )");

        jlb_timeLeft.setText(txt.toString());
        // s_bytesToRead stays empty until setBytesToRead is called.
        jlb_trans.setText(getFormatedSize(bytesRead)+" of "+s_bytesToRead);

        return canContinue;
    }

    protected void jbInit()
    {
        jp_main.setLayout(gridBagLayout1);

        java.awt.Dimension panel_size = new Dimension(340, 150);
        jp_main.setMaximumSize(panel_size);
        jp_main.setPreferredSize(panel_size);

        jlb_download.setHorizontalAlignment(SwingConstants.RIGHT);
        jlb_download.setHorizontalTextPosition(SwingConstants.RIGHT);
        jlb_filename.setHorizontalAlignment(SwingConstants.LEFT);
        jlb_filename.setPreferredSize(new Dimension(125, jlb_filename.getHeight()));
        jlb_trans.setHorizontalAlignment(SwingConstants.LEFT);
        jlb_trans.setHorizontalTextPosition(SwingConstants.LEFT);

        jlb_labelTimeElapsed.setHorizontalAlignment(SwingConstants.RIGHT);
        jlb_labelTimeElapsed.setHorizontalTextPosition(SwingConstants.RIGHT);
        jlb_labelTimeElapsed.setText(rman.getMessage("mess.elapsed") +":");
        jlb_labelTimeLeft.setHorizontalAlignment(SwingConstants.RIGHT);
        jlb_labelTimeLeft.setHorizontalTextPosition(SwingConstants.RIGHT);
        jlb_labelTimeLeft.setText(rman.getMessage("mess.left") +":");
        jlb_timeElapsed.setHorizontalAlignment(SwingConstants.LEFT);
        jlb_timeElapsed.setHorizontalTextPosition(SwingConstants.LEFT);
        jlb_timeLeft.setHorizontalAlignment(SwingConstants.LEFT);
        jlb_timeLeft.setHorizontalTextPosition(SwingConstants.LEFT);

        jlb_labelStatus.setHorizontalAlignment(SwingConstants.RIGHT);
        jlb_labelStatus.setHorizontalTextPosition(SwingConstants.RIGHT);
        jlb_labelStatus.setText(rman.getMessage("status") +":");
        jp_main.add(jlb_filename, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 0, 0), 0, 0));
        jp_main.add(jlb_download, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 0, 4), 0, 0));
        jp_main.add(jlb_trans, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        // Row 5 spans both columns under the four label rows; rows 0 to 3 pair a right-aligned
        // caption with a left-aligned value.
        jp_main.add(jPanel2, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        jPanel2.add(jProgressBar1, null);
        jPanel2.add(btn_cancel, null);
        jPanel2.setOpaque(false);

        jp_main.add(jlb_labelTimeElapsed, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 4), 0, 0));
        jp_main.add(jlb_labelTimeLeft, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 4), 0, 0));
        jp_main.add(jlb_timeElapsed, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        jp_main.add(jlb_timeLeft, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        jp_main.add(jlb_labelStatus, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(4, 0, 0, 4), 0, 0));
        dia.getContentPane().add(jp_main);

        // Fixed size; the base class made the frame non-resizable.
        dia.setSize(375, 161);
    }


/** @see com.sylaza.net.NetProgressMonitor#setBytesToRead(long)*/
    public void setBytesToRead(long bytesToRead)
    {
        this.bytesToRead = bytesToRead;
        // Cached with a trailing space, because count only appends it.
        s_bytesToRead = getFormatedSize(bytesToRead)+" ";
    }

    public void showComplete()
    {
        // The base call runs count, which rewrites the time labels, so the file total must be set
        // after it.
        super.showComplete();
        jlb_labelTimeLeft.setText("");
        jlb_timeLeft.setText(
        new StringBuffer().append(
        filesUploaded).append(" File(s) Transferred").toString());
    }

}
