/*
 * Talks to an FTP server over one control socket and opens the sockets that carry file data.
 * Callers set the URL, call openConnection, read the greeting with initStream and log in; each
 * command then goes out through writeln, and check_reply reads its reply into lastMessage for
 * callers to inspect. makeDataConnection opens the data channel by connectMode, either listening
 * locally and announcing it with PORT or connecting where the PASV reply points. list shows the
 * full order: data channel, LIST, preliminary reply, drain the data, close, then 226.
 */
package com.sylaza.dnd;

import com.sylaza.net.IRemoteFile;
import com.sylaza.net.FtpListingEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class FTPConnection {

    /**
     * FTPConnection handles much of the interaction between the client and the
     * server.
     */
    public static final int PASV_MODE = 0;
    public static final int ACTIVE_MODE = 1;

    boolean anon = false;
    /**
     * Read anew by makeDataConnection and by each DataConnection stream call, so it must not
     * change between opening a data channel and using it.
     */
    protected int connectMode = PASV_MODE;
    /**
     * Read timeout in milliseconds, set on the control socket after it connects; a reply slower
     * than this makes getLine throw a SocketTimeoutException.
     */
    protected int timeout = 120000; // 2 minutes
    /**
     * Only the line feed is used: getLine ends lines on it, so each reply line keeps its trailing
     * carriage return.
     */
    protected static final byte[] CRLF = {13,10};

    protected URL location;
    protected OutputStream out;
    protected Writer writer;
    protected InputStream in;
    protected Socket sock_control;
    protected Socket sock_data;
    String welcome = "";
    /**
     * After a multi-line read this holds all the lines joined, each still ending in a carriage
     * return.
     */
    protected String lastMessage;

    private PrintStream logWriter = null;

    public void setLocation(URL location) {
        this.location = location; }

    /**
     * A failed absolute path is retried relative to the login directory, e.g. /pub/in becomes
     * pub/in; an empty path sends nothing and succeeds.
     */
    public boolean cdhome() throws IOException {
        String path = location.getPath();
        if(path != null && !path.equals("")) {
            if(cwd(path)) return true;
            else if(path.startsWith("/")) {
                return cwd(path.substring(1));
            } else return false;
        }
        return true;
    }

    public boolean chmod(int perms, String path) throws IOException {
        writeln("SITE CHMOD "+perms+" "+path);
        return check_reply("200");
    }

    public boolean cwd(String dir) throws IOException {
        writeln("CWD "+dir);
        return check_reply("250"); }

    /**
     * The && skips PASS unless USER got 331, so a server that logs in right after USER makes this
     * return false.
     */
    public boolean login(String username, String password) throws IOException {
        return (user(username) && pass(password));
    }

    /**
     * A URL without a port reports -1, hence 21. The writer uses the platform's default charset.
     */
    public void openConnection() throws IOException, UnknownHostException {
        sock_control = new Socket();
        int port = (location.getPort() < 0) ? 21 : location.getPort();
        InetSocketAddress addr = new InetSocketAddress(location.getHost(), port);
        log("connect to "+location.getHost()+":"+port);
        sock_control.connect(addr);
        sock_control.setSoTimeout(this.timeout);
        in = sock_control.getInputStream();
        out = sock_control.getOutputStream();
        writer = new OutputStreamWriter(out);
    }

    ////////////////////////////////////////////////////////////////////////
    // initStream reads off the initial server greeting
    //
    public void initStream() throws IOException {
        // Lines starting 220- and lines starting with a space are skipped as parts of a multi-line
        // greeting. The first 220 line without the dash sets the listing parser's server type by
        // whether it mentions Microsoft. Any other reply, such as a 421 refusal, ends the loop
        // with no type set.
        for(;;) {
            if(check_reply("220-")) continue;
            if(lastMessage != null && lastMessage.startsWith("220")) {
                if(lastMessage.indexOf("Microsoft") != -1)
                    FtpListingEntry.detectServerType("MS");
                else
                    FtpListingEntry.detectServerType("*nix");
                return;
            }
            if(lastMessage.startsWith(" ")) continue;
            return;
        }
    }

    /**
     * Returns the bytes before the line feed, decoded with the platform charset, e.g. 220 ready
     * plus CR LF gives 220 ready plus CR. A line over 4096 bytes comes back in pieces over several
     * calls.
     */
    private String getLine() throws IOException {
        // Read the stream till a linefeed
        int iBufLen = 4096;
        int i=0;
        byte[] buf = new byte[iBufLen];
        for(i=0; i<iBufLen; i++) {
            int b = in.read(); // this blocks
            // A closed connection gives no reply line.
            if(b == -1) throw new IOException("The server closed the connection");
            buf[i] = (byte) b;
            if(buf[i] == CRLF[1]) break;
        }
        return new String(buf,0,i);
    }

    private void send_command(String command, String params) throws IOException {
        writeln(command+" "+params); }

    protected void writeln(String s) throws IOException {
        writer.write(s);
        writer.write("\r\n");
        writer.flush();
        // Keep passwords out of the log
        log(s.startsWith("PASS ") ? "> PASS ****" : "> "+s);
    }

    /**
     * Uses the control socket's local address so the server connects back to the interface it
     * already reaches. Bytes go out unsigned, e.g. port 50000 is 0xC350 and is sent as 195,80. On
     * any reply but 200 the listener is closed and null is returned.
     */
    public ServerSocket port() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        InetAddress localhost = sock_control.getLocalAddress();
        int s_port = socket.getLocalPort();
        byte[] ip = localhost.getAddress();
        byte[] port = new byte[2];
        port[0] = (byte) (s_port >> 8);
        port[1] = (byte) (s_port & 0x00ff);
        String cmd = "PORT "
                     +makeUnsignedShort(ip[0])+","
                     +makeUnsignedShort(ip[1])+","
                     +makeUnsignedShort(ip[2])+","
                     +makeUnsignedShort(ip[3])+","
                     +makeUnsignedShort(port[0])+","
                     +makeUnsignedShort(port[1]);
        writeln(cmd);
        if(check_reply("200")) return socket;
        socket.close();
        return null;
    }

    public Socket pasv() throws IOException {
        writeln("pasv");
        if(check_reply("227")) {
            int start = lastMessage.indexOf('(');
            // Without a "(" the address starts at the first digit after the reply code.
            if(start == -1) {
                start = 3;
                while(start+1 < lastMessage.length() && !Character.isDigit(lastMessage.charAt(start+1)))
                    start++;
            }
            int end = lastMessage.indexOf(')');
            // Dropping the last character removes the carriage return that getLine leaves on the
            // line.
            if(end == -1) end = lastMessage.length()-1;
            String sockaddr = lastMessage.substring(start+1, end);
            String[] parts = sockaddr.split(",");
            String s_hostIP = parts[0]+"."+parts[1]+"."+parts[2]+"."+parts[3];
            int port = (Integer.parseInt(parts[4]) << 8) + Integer.parseInt(parts[5]);
            return new Socket(s_hostIP, port);
        }
        return null;
    }

    public InputStream getIn()   { return in;  }
    public OutputStream getOut() { return out; }

    /**
     * Only replies beginning 500 or 55, such as 550 or 553, count as failure; 150, 125 and 4xx
     * replies pass.
     */
    public boolean isOk() throws IOException {
        return !(check_reply("500") || lastMessage.startsWith("55"));
    }

    public boolean check_reply(String code) throws IOException {
        if(code.length() == 4) {
            // Single line read
            lastMessage = getLine();
            log("> "+lastMessage);
            if(lastMessage != null && lastMessage.startsWith(code)) return true;
            else return false;
        }
        else {
            String s;
            lastMessage = "";
            String continuation = code+"-";
            while(true) {
                s = getLine();
                log("> "+s);
                if(s == null) break;
                else {
                    lastMessage += s;
                    if(!s.startsWith(continuation)) break;
                }
            }
            if(s != null && s.startsWith(code)) return true;
            return false;
        }
    }

    public boolean mkdir(String dir) throws IOException {
        writeln("MKD "+dir);
        return check_reply("257");
    }

    public boolean user(String user) throws IOException {
        String user_cmd = "user "+user;
        writeln(user_cmd);
        return check_reply("331");
    }

    /**
     * A null password becomes a fixed anonymous address. If the first line starts 230-,
     * continuation lines go into welcome until one lacks the dash, and that line must start with
     * 230. For example, 230-Hi then 230 OK returns true.
     */
    public boolean pass(String pass) throws IOException {
        if(pass == null) pass = "anonymous@localhost";
        send_command("PASS", pass);
        if(check_reply("230-")) {
            do { welcome += lastMessage; }
            while(check_reply("230-"));
            return lastMessage.startsWith("230");
        }
        else return lastMessage.startsWith("230");
    }

    protected void log(String mes) {
        if(logWriter != null)
            logWriter.println(mes);
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int switchMode() {
        connectMode = (connectMode == ACTIVE_MODE) ? PASV_MODE : ACTIVE_MODE;
        return connectMode;
    }

    /**
     * When it returns, the object exists, but its socket field is null if the server rejected PORT
     * or PASV.
     */
    public DataConnection makeDataConnection() throws IOException {
        DataConnection con = new DataConnection();
        if(connectMode == ACTIVE_MODE)
            con.sock_active = port();
        else
            con.sock_pasv = pasv();
        return con;
    }

    private short makeUnsignedShort(byte b) {
        if(b < 0) return (short) (b+256);
        return (short) b;
    }

    public void setLogWriter( PrintStream logWriter ) {
        this.logWriter = logWriter;
    }

    /**
     * In active mode each stream call blocks in accept until the server connects, which it does
     * only after a transfer command. So streams are requested after LIST, STOR or APPE, and once
     * per channel.
     */
    public class DataConnection {
        ServerSocket sock_active;
        Socket sock_pasv;

        public DataConnection() {}

        public InputStream getInputStream() throws IOException {
            if(connectMode == ACTIVE_MODE) {
                return sock_active.accept().getInputStream();
            }
            else
                return sock_pasv.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            if(connectMode == ACTIVE_MODE) {
                return sock_active.accept().getOutputStream();
            }
            else
                return sock_pasv.getOutputStream();
        }

        /**
         * Closes the listening socket or the passive connection, used or not.
         */
        public void close() throws IOException {
            if(sock_active != null) sock_active.close();
            if(sock_pasv != null) sock_pasv.close();
        }
    }

    /**
     * A failure reading the reply gives false; a failure sending the command still throws.
     */
    public boolean type(String mode) throws IOException {
        writeln("TYPE "+mode);
        try {
            return check_reply("200");
        } catch(IOException ex) {
            return false;
        }
    }

    // returns true if the user is anonymous
    public boolean isAnon() {
        return anon;
    }

    public Writer getWriter() {
        return writer;
    }

    public int getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    /**
     * e.g. 213 1234 gives 1234. Any other reply, such as 550 for a missing file, gives 0, which
     * the uploaders treat as nothing stored yet.
     */
    public long getSize(String fname) throws IOException {
        try {
            writeln("SIZE "+fname);
            if(check_reply("213")) {
                return Long.parseLong(lastMessage.substring(4).trim());
            }
        } catch(NumberFormatException nex) {
            throw new IOException("Could not determine file size");
        }
        return 0L;
    }

    public List list(String path) throws IOException {
        DataConnection data_sock = makeDataConnection();
        List list = new ArrayList();
        if (data_sock != null) {
                if (path != null && !path.equals(""))
                        writeln("LIST " + path);
                else
                        writeln("LIST");
                // 150 and 125 both mean the listing follows; readLine ends when the server closes
                // the data connection. Null is returned if this reply or the final 226 fails.
                if (check_reply("150") || lastMessage.startsWith("125")) {
                        BufferedReader bin = new BufferedReader(new
                                        InputStreamReader(data_sock.getInputStream()));
                        String s;
                        while (true) {
                                s = bin.readLine();
                                if (s == null) break;
                                else {
                                        // Lines that FtpListingEntry.parse rejects with null, such as a
                                        // "total" header, are dropped.
                                        IRemoteFile f = FtpListingEntry.parse(s);
                                        if (f != null) list.add(f);
                                }
                        }
                        bin.close();
                        data_sock.close();
                        if (check_reply("226")) return list;
                        else return null;
                } else {
                        data_sock.close();
                        return null;
                }
        }
        else return null;
    }

}
