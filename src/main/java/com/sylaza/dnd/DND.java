/*
 * Turns files dropped on, or pasted into, an HTML editor pane into an upload and shows the
 * server's reply in that pane. Drops and the paste menu item both go through grab_data, which
 * takes File objects from a file-list flavor or from newline-separated text. prepare_upload totals
 * their bytes with calcSize, checks the limit, builds a poster with createPoster according to sig
 * and the properties, and runs it on a new thread. The poster reports back through uploadCompleted
 * or uploadCanceled, which set uploadStatus and response and then call cleanUp. Call setSig before
 * setProps, because setProps reads sig to pick the upload limit.
 */
package com.sylaza.dnd;

import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.dnd.events.UploadListener;
import com.sylaza.net.ProgressMonitorImpl;
import com.lanrira.upload.ResourceManager;
import com.lanrira.upload.ThinApplet;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DND extends DropTarget implements UploadListener{
	/**
	 * Viewport holder for textArea; it is also the parent of dialogs and the GUI component handed
	 * to every poster.
	 */
	protected JScrollPane scroll = new JScrollPane();
	/**
	 * Total upload cap in bytes, 512*1024 = 524288 by default; zero turns the check in
	 * prepare_upload off.
	 */
	protected long uploadLimit=512*1024;
	/**
	 * Per-file cap in bytes, zero meaning none; only the DNDPlus calcSize reads it.
	 */
	protected long singleFileLimit=0;
	
	protected String location;

	protected String auth;

	public final static int PLUS=1;
	public final static int STD=0;
	/**
	 * STD and LITE share the value 0, so every test for STD also matches LITE.
	 */
	public final static int LITE=0;
	public final static int THIN_UPLOAD=100;
	public final static int THIN_FTP_UPLOAD=101;
	public final static int THIN_IMAGE_UPLOAD=102;
	public final static int THIN_PUTTER=103;
	public final static int THIN_SLICE=104;
	public final static int THIN_QUE=105;
	public final static int THIN_SINGLES=106;

	public final static int THIN_ENTERPRISE=110;
	//signature of the component, selects which features are available
	protected int sig=0;
	/**
	 * Running byte total; prepare_upload resets it before each drop, calcSize adds to it, and the
	 * progress monitor receives it.
	 */
	protected long size = 0;
	protected Properties props; 
	protected boolean inProgress = false;
	protected String pwd;
	protected ThinApplet applet ;
	protected String response;
	/**
	 * Set to 1 when the poster returns a message, -1 when it returns none, and 0 on cancel.
	 */
	protected int uploadStatus;
	protected JMenuItem jm_paste = new JMenuItem();
	protected ActionListener pasteListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			textArea.paste();			
		}
	};
	
	protected final  static String sSIZE_EXCEEDED="Maximum upload size exceeded";
	/**
	 * Shown when createPoster has no poster for the url and settings.
	 */
	protected final  static String sINVALID_PROTOCOL="invalid protocol";
	protected MouseListener mlistener;
	protected ResourceManager rman=new ResourceManager();
	protected JEditorPane textArea = new JEditorPane() {
		public void paste() {
			// Sends the clipboard contents through the same path as a dropped transferable.
			grab_data(this.getToolkit().getSystemClipboard().getContents(""));
			System.out.println("PASTE");
		}	
	};
	protected Cursor wait_cursor = new Cursor(Cursor.WAIT_CURSOR);

	
	public DND() {
	  // Registers this object as the pane's drop target, so drop below receives its drops.
	  textArea.setDropTarget(this);
	  textArea.setDragEnabled(true);
			textArea.setMargin(new Insets(0,0,0,0));
		textArea.setEditable(false);
		textArea.setContentType("text/html");
		scroll.getViewport().add(textArea);
		scroll.setBorder(null);
		scroll.repaint();
		setComponent(textArea);
		this.jm_paste.addActionListener(pasteListener);
		this.jm_paste.setText(rman.getMessage("paste"));
	}

	public void setJpopupMenu(JPopupMenu jp) {
		jp.add(jm_paste);
	}
	
	/**
	 * A null message from the poster counts as a failure, and a generic error text is shown in its
	 * place.
	 */
	public void uploadCompleted(final TransferEvent ev) {
		inProgress=false;
		response=ev.getMessage();
		if(response==null) {
			uploadStatus=-1;
			response= "An error occurred while uploading, some files may have been transferred";
		}
		else {
			uploadStatus=1;
			textArea.setContentType("text/html");
		}
		// The runnable reads the response field when it runs, not when it is queued, so it shows
		// whatever value the field holds at that moment.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				textArea.setText(response);
			}
		});
		// Any value at all, even an empty one, enables the notification.
		if(getProperty("jsnotify")!=null) {
			jsNotify();
		}
		cleanUp();
	}
	public void uploadCanceled(TransferEvent ev) {
		uploadStatus=0;
		inProgress=false;
		String str= ev.getMessage();
		textArea.setText( (str==null)?"Upload canceled":str);
		cleanUp();
	}
	
	/**
	 * Hook that cleanUp calls after every finished or canceled upload; it does nothing here.
	 */
	protected void redirect() {
	}
	
 	/**
 	 * Shows a javascript: URL, which the page's host runs; a failure is dropped.
 	 */
 	private void jsNotify() {
		if(this.applet==null) return;
		  try {
			// MalformedURLException is an IOException, so a rejected URL also lands in the empty
			// catch.
			applet.getAppletContext().showDocument(new java.net.URL("javascript:uploadCompleted();"));
		  }catch(IOException exe) {
		  }
	}
	  
	public void drop(DropTargetDropEvent event) {
		   // The drop is accepted as a copy and reported complete even when grab_data finds no
		   // files in it.
		   event.acceptDrop(DnDConstants.ACTION_COPY);
		   grab_data(event.getTransferable());
		   event.dropComplete(true);
	}
	  
	public void grab_data(Transferable trans) {
		boolean handled = false;
		DataFlavor[] flavors;
		// An empty clipboard gives no transferable, and then there is nothing to upload.
		if (trans == null) return;
		flavors = trans.getTransferDataFlavors();
		// Flavors are tried in the order the source offers them. A file list always ends the loop,
		// but a string ends it only when at least one file was parsed from it.
		for (int i = 0; i < flavors.length; i++) {
			final DataFlavor currentFlavor = flavors[i];
			if (DataFlavor.javaFileListFlavor.equals(currentFlavor)) {
				handled = true;
				try {
					prepare_upload((List) trans.getTransferData(currentFlavor));
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
				catch (UnsupportedFlavorException ex) {
					ex.printStackTrace();
				}
				break;
			}
			if (DataFlavor.stringFlavor.equals(currentFlavor)) { //try unix text flavor
				try {
					String data=(String )trans.getTransferData(currentFlavor);
					String files[]=data.split("\n");
					List flist=new ArrayList(files.length);
					for(int j=0;j<files.length;j++) {
						if(files[j].startsWith("file://")) {
							String file=files[j].split("file://")[1].trim();
							flist.add(new File(file));
						}
						//on non-Windows systems also accept entries prefixed with
						//only file: and plain paths of existing files
						else if(System.getProperty("os.name").indexOf("Windows")==-1) {
							if(files[j].startsWith("file:")){
								// For example, "file:/tmp/x".split("file:")[1] is "/tmp/x".
								String file=files[j].split("file:")[1].trim();
								flist.add(new File(file));

							}
							else {
								// A bare line counts only when it names a file that exists, so
								// ordinary dropped text yields nothing.
								File f=new File(files[j]);
								if(f.exists()){
									flist.add(f);
								}
							}
						}
					}
					//in case we didnt interpret correctly
					if(!flist.isEmpty()) {
						handled = true;
						prepare_upload(flist);
						break;
					}
				}
				catch (Exception ex) {
				}
			}
		}
	}
	public long getUploadLimit() {
		return uploadLimit;
	}

	public void setSig(int sig) {
		this.sig = sig;
	}

	public JComponent getTextArea() {
		return textArea;
	}

	public JScrollPane getScroll() {
		return scroll;
	}

	/**
	 * The size check and poster creation run on the caller's thread; only the transfer itself runs
	 * on the new thread.
	 */
	public void prepare_upload(final List fileList) {
		size=0;
		Iterator iter=fileList.iterator();
		while(iter.hasNext()) {
			calcSize((File)iter.next());
		}
		// For example, with the default 524288-byte limit, a 600000-byte drop gets the error
		// dialog and nothing is sent.
		if(uploadLimit!=0&& size>uploadLimit) {
		   JOptionPane.showMessageDialog(scroll,sSIZE_EXCEEDED ,rman.getMessage("err.noUpload"),JOptionPane.ERROR_MESSAGE); 
		}
		else {

		   final PosterBase poster=createPoster();
		   if(poster==null) {
			   JOptionPane.showMessageDialog(scroll,sINVALID_PROTOCOL,rman.getMessage("err.noUpload"),JOptionPane.ERROR_MESSAGE);
			   return;
		   }
		   Thread thrd = new Thread() {
			   public void run() {
				 // The first dropped entry becomes the poster's parent path.
				 poster.setParentPath((File)fileList.get(0));
				 inProgress=true;
				 ProgressMonitorImpl monitor = new ProgressMonitorImpl();
				 monitor.setBytesToRead(size);
				 monitor.setMonitorType(2);
				 // Counts top-level entries, not the files inside dropped directories.
				 monitor.setFilesToUpload(fileList.size());
				 poster.setMonitor(monitor);
				 poster.doStuff(fileList);
			  }
		   };
		   thrd.start();
		  }
	  }
    public void setAuth(String auth) {
        this.auth = auth;
    }
    public String getAuth() {
        return auth;
    }
 /**
  * sets the applet to this class. We add the applet as a hyperlink listener
  * so that when the user clicks the hyperlink, we can execute.
  * @param applet
  */
    public void setApplet(ThinApplet applet) {
		this.applet = applet;
               textArea.addHyperlinkListener(applet);
    }
    public String getResponse() {
		return response;
	}
	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
	public int getUploadStatus() {
		return uploadStatus;
	}

	/**
	 * Only PLUS walks into directories. Every other sig adds File.length() of the entry itself,
	 * which for a directory is not the size of its contents.
	 */
	public void calcSize(File f) {
	   if(f.isDirectory()&& sig==PLUS) {
		if (f.getName().equals(".") || f.getName().equals("..")) {
					return;
		}
		File[] flist=f.listFiles();
		// An unreadable directory lists nothing.
		if(flist==null) return;
		for(int i=0;i<flist.length;i++) {
		   // Subdirectories recurse and plain files add their length.
		   if(flist[i].isDirectory()) {
			   calcSize(flist[i]);
		   }
		   else {
			size += flist[i].length();
		   }
		}
	  }
	  else
		size += f.length();
   }

    /**
     * STD (and so LITE) keeps the cap at 512 KB whatever max_upload says. Other sigs read
     * max_upload in kilobytes, for example "2048" gives 2097152 bytes. A missing or unparsable
     * value keeps the previous limit.
     */
    public void setProps(Properties props ) {
		this.props=props;
		String uplimit=getProperty("max_upload");
	   if(sig==STD) {
  	   	uploadLimit=512*1024;
	   }
	   else if (uplimit!=null){
		try {
		  uploadLimit=Long.parseLong(uplimit)*1024;
		}catch(Exception e) {
		}
	   }
	   //retrieve location
	   location=props.getProperty("url");
            //as a last resort
            if(location==null || location.equals("")) {
                // Needs applet to be set whenever no usable url property exists. A non-null
                // default is written back under "url", where createPoster reads it.
                location = applet.getDefaultLocation();
                if (location != null) {
                    props.put("url",location);
                }
            }
    }
    public Properties getProps() {return props; }
	
 	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getPwd() {
		return pwd;
	}
    
    protected String getProperty(String prop) {
        if(props==null) {
            return null;
        }
        return props.getProperty(prop);
    }
    public boolean isPropertyEnabled(String prop) {
         String val=getProperty(prop);
         // Only exactly "yes" or "1" count as enabled; "true" does not.
         return  (val!=null && (val.equals("yes")||val.equals("1")));
    }

	
	public PosterBase createPoster() {
	 PosterBase poster=null;
	 location=getProperty("url");
	 try {
           if(sig==THIN_FTP_UPLOAD) {
              poster=(PosterBase)Class.forName("com.sylaza.dnd.FTPPosterPlus").newInstance();
           }
           else if(location.startsWith("ftp://") ){
                if(!allowFTP()) {
                    return null;
                }
                if(sig==STD) {
                 poster=(PosterBase)Class.forName("com.sylaza.dnd.FTPPoster").newInstance();
                }
                else {
                 poster=(PosterBase)Class.forName("com.sylaza.dnd.FTPPosterPlus").newInstance();
                }
	     }
	     else if(allowPUT() && getProperty("method")!=null && getProperty("method").equals("PUT")) 
			poster=(PosterBase)Class.forName("com.sylaza.dnd.Putter").newInstance();
             else if(isPropertyEnabled("resumable")){
                if(sig==THIN_SINGLES) {
                   poster=(PosterBase)Class.forName("com.sylaza.dnd.ResumableRfcPoster").newInstance();
                }
                else {
                   poster=(PosterBase)Class.forName("com.sylaza.dnd.ResumablePoster").newInstance();
                }
               }
             else if(sig==STD && sig != THIN_PUTTER) {
               poster=(PosterBase)Class.forName("com.sylaza.dnd.Poster").newInstance();
             }
             else {
               poster=(PosterBase)Class.forName("com.sylaza.dnd.PosterPlus").newInstance();
             }
		// Registering this object as listener is what routes completion and cancel back to
		// uploadCompleted and uploadCanceled.
		poster.setProps(props);
		poster.setGuiComponent(scroll);
		poster.setPwd(pwd);
		poster.setAuth(auth);
		poster.addUploadListener(this);
		
	 }catch(Exception e) {
		e.printStackTrace();
	  }
		return poster;
	}
    
    private boolean allowFTP() {
      return sig==STD || sig==PLUS || sig== THIN_FTP_UPLOAD|| sig==THIN_ENTERPRISE|| sig==THIN_IMAGE_UPLOAD;
    }

	private boolean allowPUT() {
	  return sig==THIN_PUTTER||sig== THIN_SLICE||sig==THIN_ENTERPRISE;
	}
	
	/**
	 * Runs after every finished or canceled upload. It restores the cursor, puts textArea back in
	 * place of an embedded monitor, runs the redirect hook, and re-enables the applet's browse
	 * button.
	 */
	protected void cleanUp() {
		scroll.setCursor(null);
		if(isPropertyEnabled("embed_monitor")){
			scroll.getViewport().removeAll();
			scroll.getViewport().add(textArea);
		}

		scroll.repaint();
	   redirect();
		if (applet!=null && applet.getBrowseButton()!=null) {
		applet.getBrowseButton().setEnabled(true);
		}
	}

	public void setResponse(String response) {
		this.response = response;
	}
	public ThinApplet getApplet() {
		return applet;
	}
}
