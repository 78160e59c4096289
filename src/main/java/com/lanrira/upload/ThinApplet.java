/*
 * Runs a drag-and-drop upload applet around a DND component, which the subclass is expected to
 * create before init runs. init loads a properties file first, then copies applet parameters into
 * those properties, hands them to dnd and lays dnd's scroll pane out in the applet. Applet-tag
 * parameters take precedence over the file because getParameter falls back to the properties only
 * when a tag parameter is missing. Files can reach dnd.prepare_upload either by drop handling
 * inside dnd or through a file chooser, opened from an optional browse button or by left-clicking
 * the drop area. start fills the drop pane with dropMessage, and hyperlinkUpdate opens activated
 * links through the browser.
 */
package com.lanrira.upload;

import com.sylaza.dnd.DND;
import com.sylaza.dnd.DNDPlus;
import com.sylaza.dnd.ImagePreview;
import com.sylaza.dnd.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;

public class ThinApplet extends JApplet implements HyperlinkListener {

    protected String version = "";
    protected String copyMess = "Example Vendor Co.";
    protected ImagePreview chooserPreview;
    protected DND dnd;
    protected JFileChooser chooser = null;
    protected boolean permDenied = false;
    protected String site = "www.vendor.example/";
    protected String dropMessage = "http://" + site + "demo/initdemo.php";
    protected String uploadLocation = "http://" + site + "demo/upload.php";

    /**
     * Serves both as the right-click popup menu and as the click handler that opens the chooser;
     * subclasses register it on the drop pane.
     */
    protected DNDMouseListener mlistener = new DNDMouseListener();

    /**
     * Shared by the browse button and any other control that should open the upload chooser.
     */
    ActionListener browseListener = new ActionListener() {

        public void actionPerformed(java.awt.event.ActionEvent e) {

            show_browseDialog();

        }
    };

    /**
     * Holds the loaded file contents plus the tag parameters copied in by init, and later serves
     * as the fallback for getParameter.
     */
    protected Properties props = new Properties();
    ResourceManager rman = new ResourceManager();
    protected String propsFileName = "thinupload.properties";
    protected JButton btn_browse = new JButton();
    protected JComponent pane;
    /**
     * Read and cleared by DNDMouseListener; a true value suppresses one click-to-browse.
     */
    protected boolean handled = false;
    /**
     * Set by makeBrowsable when clicking the drop area, rather than a button, should open the
     * chooser.
     */
    protected boolean browsable = false;

    public void init() {

        super.init();

        System.out.println(version);
        System.out.println(copyMess);
        System.out.println("http://" + site);

        // Loads the properties before any getParameter call below, so each of those calls can
        // already fall back to file values.
        loadProps();

        // permDenied is set by a subclass when it could not create the upload component.
        if (permDenied) {

            // Shows a page named by permission_denied instead of the uploader, but only when it is
            // a web URL that loads; otherwise the dialog below is shown.
            String mes = getParameter("permission_denied");
            if (mes != null && CommonUtil.isWebUrl(mes)) {
                try {
                    JEditorPane textArea = new JEditorPane();
                    getContentPane().add(textArea);
                    textArea.setPage(mes);
                    return;
                } catch (java.io.IOException ex) {
                }
            }
            JOptionPane.showMessageDialog(
                    pane,
                    rman.getMessage(rman.ERR_NO_PERM),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
        dnd.setApplet(this);
        dnd.setJpopupMenu(mlistener);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(dnd.getScroll(), BorderLayout.CENTER);

        // The message parameter replaces the default drop text, which start later loads as a URL
        // or shows as plain text.
        if (getParameter("message") != null) {
            dropMessage = getParameter("message");
        }

        // Each parameter copied in here becomes visible to dnd through the shared properties
        // object.
        if (getParameter("style") != null) {
            props.put("style", getParameter("style"));
        }

        if (getParameter("user_id") != null) {
            props.put("user_id", getParameter("user_id"));
        }

        if (getParameter("album_id") != null) {
            props.put("album_id", getParameter("album_id"));
        }

        if (getParameter("package_id") != null) {
            props.put("package_id", getParameter("package_id"));
        }

        // user_id, album_id and package_id are appended as an encoded query string, so url should
        // be given without a query of its own.
        if (getParameter("url") != null) {
            String myurl = getParameter("url") + "?user_id=" + queryValue("user_id") + "&album_id=" + queryValue("album_id") + "&package_id=" + queryValue("package_id");
            props.put("url", myurl);
            System.out.println("URL = " + props.getProperty("url"));
        }

        dnd.setAuth(getParameter("chap"));

        String uplimit = getParameter("max_upload");

        if (uplimit != null) {
            props.put("max_upload", uplimit);
        }

        // translate_path is read only when full_path is present; on its own it is ignored.
        String s_fullPath = getParameter("full_path");
        if (s_fullPath != null) {
            props.put("full_path", s_fullPath);
            String s_trans = getParameter("translate_path");
            if (s_trans != null) {
                props.put("translate_path", s_trans);
            }
        }

        s_fullPath = getParameter("encode_path");

        if (s_fullPath != null) {
            props.put("encode_path", s_fullPath);
        }

        String s_ftpMode = getParameter("ftp_mode");

        if (s_ftpMode != null) {
            props.put("ftp_mode", s_ftpMode);
        }


        dnd.setApplet(this);
        dnd.setProps(props);
        dnd.setJpopupMenu(mlistener);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(dnd.getScroll(), BorderLayout.CENTER);

        // Browse support is wired only after setProps, because makeBrowsable asks dnd which browse
        // properties are enabled.
        if (getParameter("browse") != null) {
            makeBrowsable();
        }

        if (getParameter("extra_header") != null) {
            props.put("extra_header", getParameter("extra_header"));
        }

    }


    /**
     * Configures the chooser for multiple files and folders with an image preview accessory. If
     * browse_button is enabled, a button labelled by browse_text, or by the localized BROWSE text
     * when that is empty, is added below the drop area. Otherwise, if browse is enabled, left
     * clicks on the drop area open the chooser.
     */
    protected void makeBrowsable() {
        if (chooser == null) {
            chooser = new JFileChooser();
        }

        chooserPreview = new ImagePreview();
        chooser.setMultiSelectionEnabled(true);
        chooser.setAcceptAllFileFilterUsed(true);
        chooser.setDialogTitle(rman.getMessage(rman.UPLOAD));
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setAccessory(chooserPreview);
        // The preview listens to chooser property changes, which is how it learns which file is
        // currently selected.
        chooser.addPropertyChangeListener(chooserPreview);
        if (dnd.isPropertyEnabled("browse_button")) {
            String btxt = getParameter("browse_text");
            if (btxt == null || btxt.equals("")) {
                btn_browse.setText(rman.getMessage(rman.BROWSE));
            } else {
                btn_browse.setText(btxt);
            }
            btn_browse.addActionListener(browseListener);
            getContentPane().add(btn_browse, BorderLayout.SOUTH);
        } else if (dnd.isPropertyEnabled("browse")) {
            browsable = true;
        }
    }


    /**
     * Reads the properties file named by props_file, or by default thinupload.properties next to
     * the codebase. Any exception, such as an unreachable URL, is swallowed, leaving props as it
     * was.
     */
    protected void loadProps() {

        try {

            String location = getParameter("props_file");

            if (location == null || location.equals("")) {

                URL codebase = getCodeBase();

                int port = codebase.getPort() == -1 ? 80 : codebase.getPort();

                String base = "http://" + codebase.getHost() + ":" +
                        port + codebase.getPath();

                location = base + "/" + propsFileName;
            }

            URL fileUrl = new URL(location);
            InputStream in = fileUrl.openStream();
            // The stream is closed in finally so it is released even when parsing fails.
            try {
                props.load(in);
            } finally {
                in.close();
            }

        } catch (Exception ex) {
        }
    }


    /**
     * The parameter encoded for a query string; a missing one is sent empty.
     */
    protected String queryValue(String name) {
        // For example "a b&c" becomes "a+b%26c"; if UTF-8 were unsupported, the raw value would be
        // returned unencoded.
        String value = getParameter(name);
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    /**
     * Tag parameters win over properties; the file value is consulted only when the tag lacks the
     * name.
     */
    public String getParameter(String name) {
        String param = super.getParameter(name);
        if (param == null && props != null) {
            return props.getProperty(name);
        }
        return param;
    }


    /**
     * Does nothing unless the user approves the dialog. When the multi-selection array comes back
     * empty, the single selected file is used instead. The wait cursor covers prepare_upload, and
     * resetting it to null returns the applet to its parent's cursor.
     */
    protected void show_browseDialog() {
        int sel = chooser.showDialog(pane, rman.getMessage(rman.UPLOAD));
        if (sel != JFileChooser.APPROVE_OPTION)
            return;
        File f[] = chooser.getSelectedFiles();
        ArrayList lst = new ArrayList();
        if (f == null || f.length == 0) {
            File file = chooser.getSelectedFile();
            if (file != null)
                lst.add(file);
        } else {
            for (int i = 0; i < f.length; i++) {
                lst.add(f[i]);
            }
        }
        if (lst.size() > 0) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            dnd.prepare_upload(lst);
            setCursor(null);
        }
    }


    /**
     * A right click shows this popup at the click point unless it is already visible. A left click
     * opens the chooser only when browsable is true and handled is false. Every click other than a
     * right click clears handled, so a true value blocks only one click.
     */
    public class DNDMouseListener
            extends JPopupMenu
            implements MouseListener {

        public void mouseClicked(MouseEvent e) {
            int modifiers = e.getModifiers();
            if ((modifiers & InputEvent.BUTTON3_MASK) ==
                    InputEvent.BUTTON3_MASK) {
                if (!isVisible()) {
                    pack();
                    show((Component) e.getSource(), e.getX(), e.getY());
                }
            } else {
                if (!handled && browsable &&
                        (modifiers & InputEvent.BUTTON1_MASK) ==
                        InputEvent.BUTTON1_MASK) {
                    show_browseDialog();
                }
                handled = false;
            }
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }

    /**
     * Skipped entirely when permDenied is true, so a denied applet never starts.
     */
    public void start() {
        if (!permDenied) {
            super.start();
            if (pane instanceof JEditorPane) {
                JEditorPane pane2 = (JEditorPane) pane;
                try {
                    // dropMessage is treated as a URL first; plain text such as "Drop files here"
                    // throws MalformedURLException and is shown as text instead.
                    pane2.setPage(new URL(dropMessage));
                } catch (Exception ex) {
                    pane2.setText(dropMessage);
                }
                pane.repaint();
            }
            repaint();
        }
    }


    public String getDefaultLocation() {
        return uploadLocation;
    }

    public JButton getBrowseButton() {
        return btn_browse;
    }


    /**
     * A null response from dnd is reported as an empty string so scripts always get a string.
     */
    public String getResponse() {
        return dnd.getResponse() == null ? "" : dnd.getResponse();
    }

    public int getUploadStatus() {
        return dnd.getUploadStatus();
    }

    /**
     * Runs the call with the applet's own privileges, since it can arrive from page script; it
     * requires dnd to be a DNDPlus.
     */
    public void jsAddTextField(String name, String value) {
        AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        ((DNDPlus) dnd).addTextField(name, value);
                        return null;
                    }
                });
    }

    /**
     * On activation, it searches the link element's attributes for an "a" attribute set and reads
     * its "target". A link with target="_blank" opens through showDocument(u, "_blank"); without a
     * target, the browser's default frame is used.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        URL u = e.getURL();
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            Object s = e.getSourceElement();
            String target = null;
            if (s instanceof javax.swing.text.AbstractDocument.AbstractElement) {
                javax.swing.text.AbstractDocument.AbstractElement elm =
                        (javax.swing.text.AbstractDocument.AbstractElement) s;
                Enumeration iter = elm.getAttributes().getAttributeNames();
                while (iter.hasMoreElements()) {
                    Object item = iter.nextElement();
                    if (item.toString().equals("a") ||
                            item.toString().equals("A")) {
                        AttributeSet attr = (AttributeSet) elm.getAttribute(item);
                        Enumeration subAttrNames = attr.getAttributeNames();
                        while (subAttrNames.hasMoreElements()) {
                            Object sub_item = subAttrNames.nextElement();
                            if (sub_item.toString().equals("target") ||
                                    sub_item.toString().equals("TARGET")) {
                                target = attr.getAttribute(sub_item).toString();
                            }
                        }
                    }
                }
            }
            if (target != null) {
                getAppletContext().showDocument(u, target);
            } else {
                getAppletContext().showDocument(u);
            }
        }
    }

}
