/*
 * Base for the Swing progress windows: it owns a non-resizable frame, a progress bar scaled to
 * 1000 steps, a filename label and a cancel button, plus the byte and file counters that
 * subclasses read. Callers set the total, then report the running byte count through count, whose
 * return value turns false once the cancel button is pressed. A request to hide the window either
 * really hides it or, when keepVisible(true) was called and no close was forced, turns it into a
 * completed or cancelled summary whose button becomes an exit button. After getMainPanel is
 * called, showing the monitor no longer opens the frame.
 */
package com.sylaza.net;

import com.lanrira.upload.ResourceManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public abstract class AbstractProgressMonitor implements NetProgressMonitor {

	/**
	 * Frame that holds jp_main, unless getMainPanel has taken the panel out.
	 */
	protected javax.swing.JFrame dia = null;
	
	protected boolean downloadMode=false;
	
	protected long speed;
	protected long elapsed;
	protected long left;
	protected long startTime;
	protected boolean embedded;
	protected String s_bytesToRead = "";
	/**
	 * Package-private, so the subclasses in this package read these counters directly.
	 */
	long bytesToRead; // Total bytes to read
	long bytesRead;   // Number of bytes read
	protected long filesToUpload;
	protected long filesUploaded;
	/**
	 * Set through keepVisible; while true, a hide request shows the summary instead of hiding.
	 */
	protected boolean dontClose = false;
	protected boolean forceClose = false;
	protected boolean cancelled = false;
	protected javax.swing.JButton btn_cancel = new JButton();
	
	/**
	 * Returned by count, so code that reports progress learns of a cancel from its next call.
	 */
	protected boolean canContinue=true;
	public static final int waveNumber=1;
	/**
	 * GMT keeps durations in milliseconds free of any local offset: 65000 ms formats as 00:01:05.
	 */
	protected java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("HH:mm:ss");

	protected java.text.NumberFormat numberFormat;
	protected javax.swing.JProgressBar jProgressBar1 = new JProgressBar();

	protected javax.swing.JLabel jlb_filename = new JLabel("Gathering data ...");
	protected javax.swing.JPanel jp_main = new JPanel();
	protected ResourceManager rman = new ResourceManager();
	protected int height,width;

	

public AbstractProgressMonitor()
{
    dia = new javax.swing.JFrame();
    dia.setResizable(false);
    // The close box does nothing by itself; the listener below decides.
    dia.setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
    dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));

    	btn_cancel.setText(rman.getMessage("cancel"));
    	btn_cancel.addActionListener(new java.awt.event.ActionListener()
    	{
    	    public void actionPerformed(ActionEvent e)
    	    {
    	        btn_cancel_actionPerformed(e);
    	    }
    	});


    dia.addWindowListener(new java.awt.event.WindowAdapter()
    	{
    	    public void windowClosing(WindowEvent e)
    	    {
    		// While the transfer may still continue, the close box is ignored; only after a cancel
    		// does it force the window shut.
    		if (!canContinue)
    		{
    		    forceClose=true;
    		    setVisible(false);
    		}
    	    }
    	});

    
    jProgressBar1.setMaximumSize(new Dimension(200, 25));
    jProgressBar1.setMinimumSize(new Dimension(200, 25));
    jProgressBar1.setPreferredSize(new Dimension(200, 25));
    jProgressBar1.setStringPainted(true);
    // A maximum of 1000 makes the bar count per mille of the total bytes.
    jProgressBar1.setMaximum(1000);
}

	public boolean canContinue()
	{
	    return canContinue;
	}

	public void setCanContinue(boolean canContinue){
		this.canContinue = canContinue;
	}

	public long getBytesTransferred()
	{
		return this.bytesRead;
	}
	
	/**
	 *  @see com.sylaza.net.NetProgressMonitor#setMonitorType(int)
	 */
	public void setMonitorType(int op)
	{
	    if (op==1)
	    {
	        downloadMode=true;
	        dia.setTitle(rman.getMessage("title.download"));
	    }
	    else
	    {
	        dia.setTitle(rman.getMessage("title.upload"));
	    }

	        

	    // Showing the window also restarts startTime.
	    if ( !this.isVisible() )
	        setVisible(true);
	}
	
	public long getBytesToRead()
	{
	    return bytesToRead;
	}
	
	void btn_cancel_actionPerformed(java.awt.event.ActionEvent e)
	{
	    
	    canContinue=false;
	    cancelled=true;
	    // Once showComplete has set the command to "Exit", the click forces the close past
	    // dontClose; a click on "cancel" with dontClose set shows the cancelled summary instead.
	    if (e.getActionCommand().equals("Exit"))
	        forceClose=true;
	    setVisible(false);
	}

	
	

	public void setFilesToUpload(long filesToUpload)
	{
	    this.filesToUpload = filesToUpload;
	}

	public void setFilesUploaded(long filesUploaded)
	{
	    this.filesUploaded=filesUploaded;
	}

	public void keepVisible(boolean keep)
	{
	    dontClose=keep;
	}

	public boolean count(long count)
	{
	    this.bytesRead=count;
	    
	    // No total means no divisor, so the bar stays put; 250 of 1000 bytes gives 250. Zero
	    // values never move the bar back.
	    if (bytesToRead > 0)
	    {
		int value = (int) ( this.bytesRead * 1000 / bytesToRead);
	    	if ( value > 0 ) {
	    		jProgressBar1.setValue( value );
    		}
	    }
	    return canContinue;
	}

	
	protected String getFormatedSize(long length)
	{

	    // Over 10,000,000 bytes shows decimal megabytes, over 10,240 shows kilobytes of 1024
	    // bytes, else raw bytes: 20,480 gives "20" followed by the kb text.
	    if (length>10000000)
		return new StringBuffer().append(Long.toString(length/1000000)).append(
	        rman.getMessage("mb")).toString();

	    if (length>(10*1024))
		return new StringBuffer().append(Long.toString(length/1024)).append(
	        rman.getMessage("kb")).toString();

	    return new StringBuffer().append(Long.toString(length)).append
			(" ").append(rman.getMessage("bytes")).toString();
	}

	
	public boolean isVisible()
	{
	    return dia!=null && dia.isVisible();
	}

	public void setVisible(boolean visible)
	{

		if (visible)
		{
		    if ( !embedded )
		        dia.setVisible(visible);

		    startTime = System.currentTimeMillis();
		    forceClose=false;
		    btn_cancel.setActionCommand("cancel");
		}
		else if (dontClose && ! this.forceClose)
		{
			showComplete();
		}
		else
		{
		    dia.setVisible(visible);
		}



	}

	public void showComplete()
	{
		StringBuffer sb = new StringBuffer();
		sb.append((downloadMode ? rman.getMessage("download") : rman.getMessage("upload"))+"");

		if (canContinue)
		{
			// Also runs any subclass count, so its labels show the full total as well.
			count(bytesToRead);
			sb.append("Completed" );
			jlb_filename.setText("Completed");
		}
		else
		{
			sb.append("Cancelled");
			jlb_filename.setText("Cancelled");
		}

		jlb_filename.setText(sb.toString());
        btn_cancel.setText(" "+rman.getMessage("exit")+" " );
		btn_cancel.setActionCommand("Exit");

	}

	/**
	 * Returns a brief name for the file
	 */
	protected String getBriefName(String name, int maxLength)
	{

		// Names exactly maxLength long are still shortened.
		if (name.length()<maxLength)
			return name;

		StringBuffer sb = new StringBuffer();
		// Longer names keep as many characters at each end as fit around the "..." within
		// maxLength: with 31, 14 + 3 + 14 = 31 characters.
		int keep = (maxLength - 3) / 2;
		sb.append(name.substring(0, keep));
		sb.append("...");
		sb.append(name.substring(name.length() - keep, name.length()));

		return sb.toString();
	}

	public javax.swing.JPanel getMainPanel()
	{
		// The panel is detached so the caller can place it; embedded stops setVisible(true) from
		// opening the frame.
		if ( dia!=null )
			dia.getContentPane().remove(jp_main);

		embedded=true;
		return jp_main;
	}

	public boolean isCancelled()
	{
	    return cancelled;
	}
}
