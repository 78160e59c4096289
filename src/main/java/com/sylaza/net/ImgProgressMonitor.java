/*
 * Progress window that shows a thumbnail of the file being sent beside its shortened name, the
 * total size and the bytes sent so far, with the bar and cancel button below. The constructor
 * sizes the frame by language and builds the layout from that width. Each initMonitor call swaps
 * the name and the thumbnail. Each count call moves the bar through the base class and then
 * refreshes the transferred label.
 */
package com.sylaza.net;

import com.lanrira.upload.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ImgProgressMonitor extends AbstractProgressMonitor
{

Dimension dim_icon = new Dimension(57,57);


private JPanel jp_pgbar = new JPanel();

private GridBagLayout gridBagLayout2 = new GridBagLayout();
private JPanel jPanel1 = new JPanel();
private JLabel jlb_ico = new JLabel();
private GridBagLayout gridBagLayout1 = new GridBagLayout();
private JLabel jlb_bytesToRead = new JLabel();
private JLabel jlb_bytesRead = new JLabel();
private JPanel jp_text = new JPanel();

public ImgProgressMonitor() 
{
	super();
	// jbInit derives its sizes from width, so width must be set first.
	width = (rman.getLanguage().equals("en") ? 300 : 310);
	height = 151;
	dia.setSize(width, height);
	jbInit();	
}

public void initMonitor(File src, String dest)
{
	// Counts initMonitor calls, not finished files.
	filesUploaded++;
	jlb_filename.setText(rman.getMessage("upload")+" "+this.getBriefName(src.getName(),31));
	ImageIcon ico = createIcon( src.getAbsolutePath() );
	// A width of -1 means the file could not be read as an image.
	if ( ico != null && ico.getIconWidth() != -1)
		jlb_ico.setIcon( ico );
	else
		// The previous file's thumbnail goes, so it is not shown for this one.
		jlb_ico.setIcon( null );
}

public void initMonitor(String src, String dest)
{
	initMonitor( new File(src) , dest );
}


public boolean count(long count)
{
    super.count(count);


    jlb_bytesRead.setText( getFormatedSize( bytesRead ) + " " + rman.getMessage("transferred") );
    
	return canContinue;
}


	private void jbInit()
{

	jp_main.setLayout(gridBagLayout2);
	// For English, a width of 300 gives a 295 wide bar row and a 288 wide main panel.
	jp_pgbar.setMinimumSize(new Dimension(width-5, 37));
	jp_pgbar.setPreferredSize(new Dimension(width-5, 37));

	jp_main.setMinimumSize(new Dimension(width-12, 97));
	jp_main.setPreferredSize(new Dimension(width-12, 97));
	jlb_ico.setMinimumSize(dim_icon);
	jlb_ico.setPreferredSize(dim_icon);
	jlb_ico.setIconTextGap(0);
	jlb_filename.setPreferredSize(new Dimension(200, 17));
	jlb_filename.setHorizontalTextPosition(SwingConstants.LEFT);
	jlb_bytesToRead.setHorizontalTextPosition(SwingConstants.LEFT);
	jlb_bytesRead.setHorizontalTextPosition(SwingConstants.LEFT);
	jp_text.setLayout(gridBagLayout1);
	jp_text.setMinimumSize(new Dimension(220, 60));
	jp_text.setPreferredSize(new Dimension(220, 60));
	jPanel1.setMinimumSize(new Dimension(288, 70));
	jPanel1.setPreferredSize(new Dimension(288, 70));
	// Row 0 holds the thumbnail and text block, row 1 the bar and cancel button.
	jp_main.add(jp_pgbar, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	jp_pgbar.add(jProgressBar1, null);
	jp_pgbar.add(btn_cancel, null);
	jp_main.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	jp_text.add(jlb_filename, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
	jp_text.add(jlb_bytesToRead, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
	jp_text.add(jlb_bytesRead, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
	jPanel1.add(jlb_ico, null);
	jPanel1.add(jp_text, null);
	dia.getContentPane().add(jp_main);
}
/**
 * @see com.sylaza.net.NetProgressMonitor#setBytesToRead(long)
 */
public void setBytesToRead(long bytesToRead)
{
    // The bar only moves once this total is above zero.
    this.bytesToRead = bytesToRead;
    jlb_bytesToRead.setText( getFormatedSize(bytesToRead) +" "+ rman.getMessage("total")+" " );
}




public ImageIcon createIcon(String path)
{
	Image img = dia.getToolkit().createImage(path);
	if (img!=null)
		return new ImageIcon( img.getScaledInstance(dim_icon.width,-1,0) );
	else
		return null;
}

}
