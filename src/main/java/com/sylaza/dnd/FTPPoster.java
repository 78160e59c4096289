/*
 * Uploads local files to an FTP server through an FTPConnection and reports the result as an HTML
 * directory listing. doStuff drives the run: login, binary type, a change to the URL path,
 * sendFiles, then LIST to build the HTML message on the TransferEvent, then quit. login takes the
 * location and credentials from the post location's URL. When those are missing or anonymous login
 * fails, it takes them from a Swing prompt and calls itself again. sendFiles sends each file's
 * command on the control stream and its bytes on a fresh data channel, resuming or skipping when
 * the server already holds part or all of it.
 */
package com.sylaza.dnd;

import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.net.FtpListingEntry;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class FTPPoster extends PosterBase {
    /* The FTPPoster wraps the FTP communication.
     */
    FTPConnection connection;
    /**
     * Shared by the prompt and login, which uses their text whenever the prompt has run or the URL
     * carries no user info.
     */
    protected JTextField txt_user = new JTextField();
    protected JTextField txt_host = new JTextField();
    protected JPasswordField txt_pass = new JPasswordField();

    // These are only needed for GUI operation
    protected JPanel userNamePanel = null;
    /**
     * Set once the prompt returns a location, so later logins use the prompt fields instead of the
     * URL's user info.
     */
    boolean userInfoRetrieved = false;

    boolean resumable = false;

    public void doStuff(List files) {
        TransferEvent e = new TransferEvent(this);
        try {
            if(!login()) {
                if(postLocation != null)
                    throw new IOException("Login Failed");
                return;
            }
            // Binary type so file bytes are sent unchanged; its result is not checked.
            connection.type("I");

            // A failed change of directory is only reported; the upload continues into the login
            // directory.
            if(!connection.cdhome()) {
                JOptionPane.showMessageDialog(guiComponent, connection.getLastMessage());
            }

            OutputStream out = connection.getOut();
            timer.start();
            sendFiles(files.toArray(), out);
            // Lists the current directory after the upload; a null listing leaves the event
            // without a message.
            List response = connection.list("");
            if (response != null) {
                StringBuffer buf = new StringBuffer();
                buf.append("<html><head><title>File Upload Handler</title>");
                if(style != null)
                    buf.append("<link rel='stylesheet' type='text/css' href='" +
                                          style+"'>");
                buf.append("</head><body>");
                buf.append("<table border=1 width='99%'>");
                buf.append("<tr><td colspan='2' class='th'>Directory listing</td></tr>");
                buf.append("<tr><td class='th2'><nobr>File Name</nobr></td>");
                buf.append("<td class='th2'><nobr>File size</nobr></td></tr>");
                Iterator iter = response.iterator();
                int rowCount = 0;
                String row = "";
                while (iter.hasNext()) {
                  // The cast relies on FtpListingEntry.parse returning FtpListingEntry objects.
                  FtpListingEntry item = (FtpListingEntry) iter.next();
                  // rowCount++ reads the count before adding one, so rows alternate t1, t2, t1 and
                  // so on.
                  if (rowCount++ % 2 == 0)
                    row = "<tr class='t1'><td>";
                  else
                    row = "<tr class='t2'><td>";
                  buf.append(row + escapeHtml(item.getName()) + "</td>");
                  buf.append("<td>" + item.getAttributes().getSize() + "</td></tr>");
                }
                buf.append("</table></html>");
                e.setMessage(buf.toString());
            }
            // quit goes out on the control stream, and the streams are closed without reading its
            // reply.
            writeln(out, "quit");
            // Close the streams
            out.close();
            connection.getIn().close();
            done = true;
            fireUploadCompleted(e);
        } catch(Exception ex) {
            // Any failure in the run, including login and listing, is printed and shown in a
            // dialog before stopMe runs.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(guiComponent, ex.getMessage());
        }
        stopMe();
    }

    ///////////////////////////////////////////////////////////////////////////
    // sendFiles() sends the files listed in the parameter to the open
    // writer.
    //
    public void sendFiles(Object[] files, OutputStream out) {
        // Commands are written through this PrintWriter on the connection's control stream,
        // bypassing writeln, so they are not logged. Each command is flushed before its reply is
        // read.
        PrintWriter writer = new PrintWriter(out);
        for(int i=0; i<files.length && mon.canContinue(); i++) {
            try {
                File f = (File) files[i];
                if (!f.isDirectory()) {
                    // The data channel is opened before SIZE is asked, so even a skipped file
                    // opens one.
                    FTPConnection.DataConnection sock_data = connection.makeDataConnection();
                    if (sock_data != null) {
                        try {
                            // Has the file already been partially uploaded?
                            long remoteLength = connection.getSize(f.getName());
                            // With a local length of 1000: remote 400 with resume on sets seekPos
                            // to 400 and sends APPE. Remote 1000 passes 1000 to mon.count and
                            // skips. Remote 1200, or 400 without resume, sends STOR. A missing
                            // remote file reads as 0, so an empty local file counts as present and
                            // is skipped.
                            if (resumable && remoteLength < f.length()) {
                                seekPos = remoteLength;
                                writer.write("APPE " + f.getName());
                            } else if (remoteLength == f.length())
                                // the file is already on the server, just skip it.
                                { mon.count(remoteLength); continue; }
                            else
                              writer.write("STOR " + f.getName());
                            writer.write("\r\n");
                            writer.flush();
                            // Read response from server
                            if (connection.isOk()) {
                                OutputStream data_out = sock_data.getOutputStream();
                                sendFile(f, data_out);
                                data_out.close();

                                if (connection.check_reply("226"))
                                    continue;
                            }
                        } finally {
                            // Closed whether the file went, was skipped or failed.
                            sock_data.close();
                        }
                    }
                    // Reached when the data channel, the command or the 226 fails; the whole run
                    // stops and the last reply is shown.
                    mon.setCanContinue(false);
                    JOptionPane.showMessageDialog(guiComponent,
                           connection.getLastMessage(), "Upload Failed", JOptionPane.ERROR_MESSAGE);
                    return;
                } else sendFile(f, out);
            } catch(SocketException sex) {
                // SocketException is a subclass of IOException, so it is caught first. After
                // either handler the loop goes on to the next file if the monitor allows.
                handleSocketError(sex);
            }
             catch(IOException ex) {
                handleGenericError(ex);
             }
        }
    }

    // Create userNamePanel
    public void create_UserNamePanel() {
        // Built once; later calls keep the same fields and whatever was typed in them.
        if (userNamePanel == null) {
            userNamePanel = new JPanel();
            txt_user.setMinimumSize(new Dimension(120, 20));
            txt_user.setPreferredSize(new Dimension(120, 25));
            txt_host.setMinimumSize(new Dimension(120, 20));
            txt_host.setPreferredSize(new Dimension(120, 25));
            txt_pass.setMinimumSize(new Dimension(120, 20));
            txt_pass.setPreferredSize(new Dimension(120, 25));
            userNamePanel.setLayout(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = new Insets(2, 2, 2, 2);
            gc.anchor = GridBagConstraints.EAST;
            gc.gridx = 0; gc.gridy = 0;
            userNamePanel.add(new JLabel("Destination ftp://"), gc);
            gc.gridx++;
            userNamePanel.add(txt_host, gc);
            gc.gridx = 0; gc.gridy++;
            userNamePanel.add(new JLabel("Username "), gc);
            gc.gridx++;
            userNamePanel.add(txt_user, gc);
            gc.gridx = 0; gc.gridy++;
            userNamePanel.add(new JLabel("Password "), gc);
            gc.gridx++;
            userNamePanel.add(txt_pass, gc);
        }
    }
    protected String getUserInfo() throws Exception {
        if (JOptionPane.showConfirmDialog(guiComponent, userNamePanel, "Connect to:",
                                          JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            if( !(txt_user.getText().equals("") &&
                  txt_pass.getText().equals("") &&
                  txt_host.getText().equals(""))) {
                userInfoRetrieved = true;
                return "ftp://" + txt_host.getText();
            } else return null;
        }
        else return null;
    }

    /**
     * With no post location it prompts, stores the answer and calls itself. With one, it opens a
     * new connection in ftpMode and reads the greeting. Credentials then come from the prompt
     * fields if the prompt ran, else from the URL's user info, else anonymous when the fields are
     * empty, else from the fields.
     */
    protected boolean login() throws Exception {
        if (postLocation == null) {
            // Ask for the host, user name and password
            // GUI dependent
            create_UserNamePanel();
            if((postLocation = getUserInfo()) == null)
                return false;
            else return login();
        } else {
            URL u = new URL(postLocation);
            connection = new FTPConnection();
            connection.setLocation(u);
            connection.setConnectMode(ftpMode);
            connection.openConnection();

            connection.initStream();
            // If the user info was already retrieved do not check the url for
            // user/pass info
            if(userInfoRetrieved) {
                return connection.login(txt_user.getText(), txt_pass.getText());
            } else {
                String userInfo = u.getUserInfo();
                // The user info is split at colons; user: has one part and gets an empty password.
                // If that login fails and the info holds %40, it is URL-decoded and retried on the
                // same connection, e.g. me%40site:pw becomes me@site:pw.
                if (userInfo != null && userInfo.length() >= 2) { // userinfo with ":" is at least 2 symbols
                    String[] parts = userInfo.split(":");
                    boolean success = connection.login(parts[0], (parts.length == 1) ? "" : parts[1]);
                    try {
                        if (!success && userInfo.indexOf("%40") != -1) {
                            // The user info may contain an encoded "@" sign,
                            // try again with it decoded
                            userInfo = URLDecoder.decode(userInfo, "UTF-8");
                            parts = userInfo.split(":");
                            success = connection.login(parts[0], (parts.length == 1) ? "" : parts[1]);
                        }
                        return success;
                    } catch (Exception ex) {
                        throw new IOException(ex.getMessage());
                    }
                } else if(txt_user.getText().equals("") && txt_pass.getText().equals("")) {
                    // With no credentials anywhere, anonymous login is tried. On refusal the
                    // prompt opens with the URL's host filled in and login runs again.
                    if(!connection.login("anonymous", "pass")) {
                        // The prompt's login opens a new connection, so this one is closed.
                        connection.getIn().close();
                        create_UserNamePanel();
                        txt_host.setText(u.getHost());
                        if((postLocation = getUserInfo()) == null)
                            return false;
                        else return login();
                    } else return true;
                } else return connection.login(txt_user.getText(), txt_pass.getText());
            }
        }
    }

    /**
     * Escapes the five characters that matter in text and quoted attributes, e.g. "a<b" becomes
     * "a&lt;b". A null input returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Only the exact value yes turns resuming on; any other value, or none, leaves the current
     * setting.
     */
    public void setProps(Properties props){
        super.setProps(props);
        if(props.getProperty("resumable")!= null &&
                props.getProperty("resumable").equals("yes"))
            resumable = true;
    }
}
