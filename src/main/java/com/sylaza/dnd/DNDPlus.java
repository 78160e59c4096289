/*
 * Extends the drop uploader with type filtering, optional image scaling or gzip transforms, a
 * per-file size cap, a choice of progress monitors, and a redirect after the upload.
 * prepare_upload does all of its work on a new thread. That thread picks a monitor from the
 * properties, applies the one-file rule or a transform, counts the accepted files with calcSize,
 * and then either shows an error or starts a poster. reject and filesToUpload are shared between
 * calcSize and that thread, and both are reset at the start of each drop. redirect runs from the
 * inherited cleanUp once an upload ends.
 */
package com.sylaza.dnd;

import com.sylaza.dnd.util.CommonUtil;
import com.sylaza.net.AbstractProgressMonitor;
import com.sylaza.net.ImgProgressMonitor;
import com.sylaza.net.ProgressMonitorImpl;
import com.sylaza.net.SmallMonitor;
import com.lanrira.upload.ResourceManager;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

public class DNDPlus extends DND {
   /**
    * Kept as a field so the runnable queued in redirect can read the chosen URL.
    */
   String ext_redir;
   /**
    * Set by calcSize or by a failed transform; once it is true, calcSize returns at once.
    */
   protected boolean reject=false;
   CommonUtil utils=new CommonUtil();
   /**
    * Number of files calcSize accepted; the monitor gets this number instead of the list size.
    */
   protected int filesToUpload=0;
   /**
    * Name/value pairs from addTextField. They are passed to the scaling helper and, when not
    * empty, put in props under "textFields".
    */
   private Hashtable textFields=new Hashtable();
    /**
     * Recurses into directories whatever the sig. For example, with max_file "100" the cap is
     * 102400 bytes, and a single 150000-byte file rejects the whole drop. A file the filter
     * refuses either rejects the drop or is skipped, as rejectUnwanted decides.
     */
    public void calcSize(File f) {
      if(reject) return;
	
	if(f.isDirectory()) {
		if (f.getName().equals(".") || f.getName().equals("..")) {
					return;
		}
		File[] flist=f.listFiles();
		// An unreadable directory lists nothing.
		if(flist==null) return;
		for(int i=0;i<flist.length;i++){
		  calcSize(flist[i]);
		}
	}
	else {
		if(singleFileLimit!=0&&f.length()>singleFileLimit) {
			reject=true;
			return;
		}
		if(!utils.isAllowed(f)) {
					reject = utils.rejectUnwanted();
		   return;
		}
		size += f.length();
		filesToUpload++;
	}
   }
    /**
     * Checks the dropped files and uploads them on a background thread.
     * @param fList -- the list of files to  upload
     */
  public void prepare_upload(final List fList) {

	// While an embedded monitor shows a running upload, further drops are ignored.
	if(isPropertyEnabled("embed_monitor") && inProgress) {
		System.out.println("files were dropped but the upload was rejected");
		return ;
	}
	//POST:  we can upload.
	 Thread thrd = new Thread() {
	   public void run(){
	     filesToUpload=0;
            if(allowFiltering()) {
             String types= getProperty("allow_types");
             if(types!=null &&  !types.equals("")) {
               utils.setAllowTypes(types.split(","));
             }
           }
	   // A transform may replace fileList, but the parent path below still comes from the original
	   // fList.
	   List fileList= fList;
	   scroll.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	   AbstractProgressMonitor monitor=null;
	   size=0;
		reject=false;
	   if(props!=null) {
		String mes=null;
		if(isPropertyEnabled("show_thumb")) {
		 monitor =  new ImgProgressMonitor();
		}
		else if(isPropertyEnabled("small_monitor")) {
		 monitor =  new SmallMonitor();

		}
		else {
		 monitor = new ProgressMonitorImpl();
		}
		if(isPropertyEnabled("monitor_keep_visible") ) {
			 monitor.keepVisible(true);
		}

            // Any value of "bachelor" allows one entry per drop and no drop during an upload.
            if(getProperty("bachelor")!=null &&(fileList.size()>1||inProgress)) {
			 mes=getProperty("angry_bachelor");
			 if(mes==null) mes="Please select just one file.";
			 show_error_dialog(mes);
			 scroll.setCursor(null);
			 return;
			}
		else if(isPropertyEnabled("scale_images") && allowScaling()) {
			try {
			  // Replacing utils persists, so later drops and setProps calls use the scaling
			  // helper; a null transform result marks the drop rejected.
			  utils = (CommonUtil)Class.forName("com.sylaza.dnd.util.ScaleUtil").newInstance();

                   utils.setTextFields(textFields);
				utils.setGuiComponent(scroll);
                utils.setProps(props);
				fileList=utils.transform(fileList);
				reject=(fileList==null);
			}catch(Exception e) {
			e.printStackTrace();
			}
		    }
		    else if(isPropertyEnabled("gzip") && allowGzip()) {
			try {
			  utils = (CommonUtil)Class.forName("com.sylaza.dnd.util.GZipUtil").newInstance();
                utils.setProps(props);
				utils.setGuiComponent(scroll);
				fileList=utils.transform(fileList);
				reject=(fileList==null);
			}catch(Exception e) {
			e.printStackTrace();
			}
		    }
			// max_file is in kilobytes; when it is absent the per-file cap is zero, meaning none.
			singleFileLimit=(getProperty("max_file")!=null)? Long.parseLong(getProperty("max_file"))*1024:0;
		}
		// A rejected transform leaves no list to count; the reject message below is shown instead.
		if(!reject) {
			Iterator iter=fileList.iterator();
			while(iter.hasNext()) {calcSize((File)iter.next());}
		}
		// The size check comes first, so an oversized drop shows the size message even when files
		// were also rejected.
		if(uploadLimit!=0&& size>uploadLimit) {
			// Message properties are tried in order: max_upload_message, size_exceed,
			// size_exceeded, then the built-in text.
			String mes= getProperty("max_upload_message");
			if(mes==null) {
				mes=getProperty("size_exceed");
			}
			if(mes==null)  {
				mes=getProperty("size_exceeded");
			}
			show_error_dialog(  (mes==null)? sSIZE_EXCEEDED :mes);
		}
		else if(reject) {
			String mes=  getProperty("reject_message");
			show_error_dialog((mes==null)?"Some of the files that you are attempting to upload are unacceptable.":mes);
		}
		else {
			 if(isPropertyEnabled("embed_monitor")) {
				JPanel jp=monitor.getMainPanel();
				scroll.getViewport().removeAll();
                                String bgColor = getProperty("bgcolor");
                                if(bgColor!= null && !bgColor.equals("")) {
                                  // Expects "#RRGGBB"; for example "#1A2B3C" gives 26, 43 and 60.
                                  int R=Integer.parseInt(bgColor.substring(1,3),16);
                                  int G=Integer.parseInt(bgColor.substring(3,5),16);
                                  int B=Integer.parseInt(bgColor.substring(5,7),16);
                                   applet.getContentPane().setBackground( new Color (R,G,B));
                                   scroll.getViewport().setBackground(new Color(R,G,B));
                                 }
                                jp.setOpaque(false);
				scroll.getViewport().add(jp );
				scroll.setCursor(null);
				/*
				 *this will allow the component to receive drop events while it is in Progress
				 */
				scroll.setDropTarget( textArea.getDropTarget());
			}
			PosterBase poster=createPoster();
			if(poster==null) { //not applicable in for this version of dnd
				System.out.println("invalid protocol");
				show_error_dialog(sINVALID_PROTOCOL);
				return;
			}
			inProgress=true;
			monitor.setBytesToRead(size);
			monitor.setMonitorType(2);
			monitor.setFilesToUpload(filesToUpload);
			// Uses the original first entry as the parent path, not the transformed list.
			poster.setParentPath((File)fList.get(0));
			poster.setMonitor(monitor);
			// Passes the helper's temporary directory to the poster.
			if(utils!=null)	poster.setTmpdir(utils.getTmpdir());
                if(!textFields.isEmpty()) {
                    props.put("textFields",textFields);
                }
			poster.doStuff(fileList);
		}

	 }
	};
      thrd.start();
   }
	
	/**
	 * A web URL is loaded into the pane instead of being shown in a dialog; if the page cannot
	 * load, the URL itself is shown as text.
	 */
	public void show_error_dialog(String mes){
		if(!CommonUtil.isWebUrl(mes)) {
                JOptionPane.showMessageDialog(scroll,mes ,rman.getMessage("err.noUpload"),JOptionPane.ERROR_MESSAGE);
                }
		else {
		  try {
        	   textArea.setPage(new URL(mes));
		  }catch(IOException ex){
			  textArea.setText(mes);
			  System.err.println("could not retrieve error page. message is "+mes);
		  }
		  textArea.repaint();
		}
		scroll.setCursor(null);

	}

  	/**
  	 * external_redir_fail replaces external_redir whenever uploadStatus is not 1, so a failure
  	 * with no fail property does not redirect. The thread that calls cleanUp sleeps for
  	 * redirect_delay milliseconds, 1000 when that value is missing or unparsable.
  	 */
  	protected void redirect() {
		ext_redir= getProperty("external_redir");
		if(uploadStatus!=1) {
			ext_redir= getProperty("external_redir_fail");
		}
		if(ext_redir!=null && CommonUtil.isWebUrl(ext_redir)) {
                  try {
					String redirTarget=null;
					 String delay=getProperty("redirect_delay");
					int   iDelay=1000;
					if(delay!=null){
						try {
							iDelay=Integer.parseInt(delay);
						}catch(Exception e){
							iDelay=1000;
						}
					}			
					Thread.sleep(iDelay);
					redirTarget=getProperty("external_target");
					// A non-empty external_target opens the URL in that browser frame; otherwise
					// the page loads into the pane.
					if(redirTarget!=null && !redirTarget.equals(""))  applet.getAppletContext().showDocument(new URL(ext_redir),redirTarget);
					else {SwingUtilities.invokeLater( new Runnable() { 
						public void run() {
							try {
								Document doc=textArea.getDocument();
								// setPage skips loading when the document's stream property
								// already matches the URL; clearing it forces a fresh load.
								doc.putProperty("stream", null);
								textArea.setPage(ext_redir);
								scroll.repaint();
							}catch(IOException ex){
								ex.printStackTrace();
							}
						}
					});
				}
                   }catch(Exception ex){
			 ex.printStackTrace();
		   }
             	}
	}
	
	private boolean allowScaling() {
	  return sig==THIN_ENTERPRISE||sig==THIN_IMAGE_UPLOAD||sig==STD || sig==PLUS|| sig==THIN_SINGLES;
	}

    private boolean allowFiltering() {
      return sig==THIN_ENTERPRISE|| sig== THIN_IMAGE_UPLOAD || sig==STD || sig==PLUS|| sig==THIN_SINGLES || sig==THIN_SLICE;
    }

    private boolean allowGzip() {
           return sig==THIN_ENTERPRISE  || sig==STD || sig==PLUS;
    }
  
  public void addTextField(String name, String val) {
        textFields.put(name,val);
    }

    /**
     * Also gives the properties to the current helper, which setProps in DND never touches.
     */
    public void setProps(Properties props) {
        super.setProps(props);
        utils.setProps(props);
    }
}
