/*
 * Writes an HTTP/1.1 request by hand over a plain socket and parses the response from the same
 * socket. Calls must run in order: openConnection connects, initStream writes the request line and
 * fixed headers, addHeader adds more, endWrite ends the header block, the caller writes the body
 * to getOut, then getHeaders and getContent read the reply. The parsed state lives in fields
 * shared by those two readers: header caches the header text (null means not read yet), breader
 * holds the one reader, and status, transfer_encoding and contentLength steer how getContent reads
 * the body.
 */
package com.sylaza.dnd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public class HTTPConnection {
    /**
     * Stays text/html unless a Content-Type response header replaces it.
     */
    protected String contentType = "text/html";
    protected URL location;
    protected OutputStream out;
    protected InputStream in;
    protected Socket sock;
    protected String auth;
    protected String status;
    protected BufferedReader breader;
    /**
     * Empty means not chunked; getContent compares this exactly with "chunked".
     */
    protected String transfer_encoding = "";
    /**
     * Null connects straight to the URL's host; when set, the socket goes to the proxy and the
     * request line carries the full URL.
     */
    protected String proxyHost = null;
    protected int proxyPort;
    /**
     * When set, getHeaders skips one null from readLine and reads on instead of ending the
     * headers, then clears the flag.
     */
    protected boolean cnt = false;
    protected static final byte[] CRLF = { 0x0D, 0x0A };
    protected String method = "POST";
    boolean closeConnection = true;
    /**
     * Null means the response headers are still to be read; getHeaders fills it and later calls
     * return it unchanged.
     */
    protected String header = null;
    /**
     * Characters of body lines read so far, without line terminators; getContent compares it with
     * contentLength, and close resets it.
     */
    protected int bRead = 0;
    protected int contentLength;
    
    public HTTPConnection(String postLocation) throws MalformedURLException {
        location = new URL(postLocation);
    }
    
    public HTTPConnection(URL location) {
        this.location = location;
    }
    
    public void openConnection() throws IOException,UnknownHostException{
        sock = new Socket();
        InetSocketAddress addr;
        if (proxyHost != null) {
            addr = new InetSocketAddress(proxyHost,proxyPort);
        } else {
            addr = new InetSocketAddress(location.getHost(), 
                    location.getPort() < 0 ? 80 : location.getPort());
        }
        if (!sock.isConnected()) {
            sock.connect(addr);
            in = sock.getInputStream();
           out = sock.getOutputStream();
        }
    }

    /**
     * Writes one header line and its CRLF; it must run after initStream and before endWrite, or
     * the line lands outside the header block.
     */
    public void addHeader(String hdr) throws IOException {
        out.write(hdr.getBytes());
        out.write(CRLF);
    }
    
    public void initStream() throws IOException {
        String str = method + " ";
        if (proxyHost != null) {
            str += location;
        } else {
            String tmp = location.getPath(); 
            str += tmp;
            tmp = location.getQuery();
            if (tmp != null) 
                str += "?" + tmp;
        }
        str += " HTTP/1.1";
        addHeader(str);
        str = "Host: " + location.getHost();
        addHeader(str);
        if (auth != null) {
            str = "Authorization: Basic " + auth;
            addHeader(str);
        }
        if (closeConnection) {
            addHeader("Connection: close");
        }
        // Clears any cached headers, so the next getHeaders reads this request's response.
        header = null;
    }

    /**
     * The lone CRLF ends the header block; the body follows. The 240000 ms timeout makes each
     * later read throw after 4 minutes without data.
     */
    public void endWrite() throws IOException{
        out.write(CRLF);
        sock.setSoTimeout(4 * 60 * 1000);

        // If the server has already sent bytes, such as an interim status, they are parsed now.
        if (in.available() != 0) {
            getHeaders();
        } 
    } 
    /**
     * Reads lines up to the first empty one, keeping each trimmed line in header. A line holding
     * only whitespace also ends the block, because it is trimmed first. Header names are matched
     * case-sensitively by prefix.
     */
    public String getHeaders() {
        String line;
        if (header == null) {
            header = "";
            try {
                // One reader for the whole response, so a second call, as after a 100 status, goes
                // on from the bytes the first one buffered.
                if (breader == null)
                    breader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
                while (true) {
                    if ((line = breader.readLine()) == null) {
                        if (cnt) {
                            cnt = false;
                            continue; 
                        } else {
                            break;
                        }
                    }
                    line = line.trim();
                    header += line + "\n"; 

                    if (line.startsWith("Transfer-Encoding")) {
                        // "Transfer-Encoding: chunked" splits on ":" into a name and " chunked",
                        // so the value kept is "chunked".
                        String[] tmp = line.split(":");
                        transfer_encoding = tmp[1].trim();
                        // Any other encoding stops reading and returns null; the lines read so far
                        // stay in header, so later calls return them.
                        if (!transfer_encoding.endsWith("chunked")) {
                            return null;
                        }
                    } else if (line.startsWith("Content-Type")) {
                        String[] tmp = line.split(":");
                        // Everything after the first colon is kept, so "Content-Type: text/html;
                        // charset=UTF-8" gives "text/html; charset=UTF-8".
                        contentType = tmp[1].trim();
                    } else if (line.startsWith("Content-Length")) {
                        try {
                            // A length that does not parse leaves the earlier value.
                            contentLength = Integer.parseInt(line.split(":")[1].trim());
                        } catch (NumberFormatException ex) {
                        }
                    }
                    
                    // A line starting with "HTTP" is read as a status line, and its second
                    // space-separated token is kept, e.g. "HTTP/1.1 200 OK" gives "200".
                    if (line.startsWith("HTTP")) {
                        String[] tmp = line.split(" ");
                        status = tmp[1];
                    }
                    if (line.length() == 0) {
                        break;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        // Prints the whole header text to standard output on every call.
        System.out.println("--- that's all folks -- \n" + header);
        return header;
    }
    public InputStream getIn() {
        return in;
    }
    /**
     * Returns the body as a String, "" for status 204, or null after a read error. A missing
     * header or a 100 status reads the headers again, which brings in the final response through
     * the same buffered reader.
     */
    public Object getContent() {
        String str;
        StringBuffer response = new StringBuffer();
        // A status never read counts as "", so neither the 204 nor the 100 check matches.
        if (status == null)
            status = "";
        if (status.equals("204")) {  // no content
            return "";
        }
        if (header == null || status.equals("100")) {
            header = null;
            getHeaders();
        }
        char[] cbuf = new char[1024];
        try {
            // In chunked mode, the CRLF that follows each chunk's data comes back here as an empty
            // line, which the check below skips.
            while ((str = breader.readLine()) != null) {
                bRead += str.length();
                if (transfer_encoding.equals("chunked") && !str.equals("")) {
                    int clen;
                    int i = 0;
                    // The size line is hexadecimal: "1f4" gives 500 and "0" ends the body.
                    int chunkSize = Integer.parseInt(str.trim(),16);
                    if (chunkSize == 0) {
                        break;
                    }
                    while (i < chunkSize) {
                        // The size counts UTF-8 bytes and a char takes at most 3 of them, so reading
                        // at most a third of the bytes left never passes the chunk's end.
                        clen = breader.read(cbuf, 0, Math.min(1024, Math.max(1, (chunkSize-i)/3)));
                        if (clen == -1)
                            break; 
                        str = new String(cbuf,0,clen);
                        if (str == null)
                            break;
                        // Counts the UTF-8 bytes read; a surrogate pair's 4 count on its second
                        // half, so the chunk never ends between the two.
                        for (int k = 0; k < clen; k++) {
                            char c = cbuf[k];
                            i += c < 0x80 ? 1 : c < 0x800 ? 2 : Character.isHighSurrogate(c) ? 0
                                    : Character.isLowSurrogate(c) ? 4 : 3;
                        }
                        response.append(str);
                    }
                } else {
                    response.append(str);
                    // Only whole-line lengths are counted, so this stops early only when they add
                    // up exactly to contentLength; otherwise reading goes on until the server
                    // closes the stream, which the Connection: close header asks for.
                    if (bRead == contentLength) { // not chunked
                        if (bRead != 0)
                            break;
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace(); 
            // A body cut off by a read error is no answer; null reports the failure.
            return null;
        }
        // An empty body gives a fixed message rather than "".
        if (response.length() != 0) {
            return response.toString();
        } else {
            return "The document contained no data";
        } 
    }
    
    /**
     * Get the output stream for this interface to post upload 
     * data.
     */
    public OutputStream getOut() {
        return out;
    }
    
    /**
     * Get the content length of the document.
     */
    public int getContentLength() {
        return contentLength;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getAuth() {
        return auth;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setLocation(URL location) {
        this.location = location;
    }

    public URL getLocation() {
        return location;
    }

    /**
     * Read by initStream, so it must be set before that call.
     */
    public void setCloseConnection(boolean closeConnection) {
        this.closeConnection = closeConnection;
    }
    
    /**
     * Resets the byte count and closes both streams and the socket, ignoring any IOException.
     */
    public void close() {
        try {
            bRead = 0;
            in.close();
            out.close();
            sock.close();
        } catch(IOException ex) {
           
        }
     }
}
