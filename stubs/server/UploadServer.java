/*
 * Stand-in for the upload page on the web server that the applet posts to. It listens on the
 * loopback address, parses each multipart/form-data POST, saves every file part into DIR under
 * the base name of its filename, and answers an HTML page naming each saved file with its size.
 * Given a key store and its password, it serves HTTPS.
 *
 * java -cp target/classes server.UploadServer PORT DIR [KEYSTORE PASSWORD]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer extends Thread {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";\\r\\n]+)");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final ServerSocket serverSocket;
    private final File dir;

    public UploadServer(int port, File dir, String keyStore, String password) throws Exception {
        this.dir = dir;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (keyStore == null) {
            serverSocket = new ServerSocket(port, 50, loopback);
        } else {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        }
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java server.UploadServer PORT DIR [KEYSTORE PASSWORD]");
            System.exit(2);
        }
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("listening on " + server.getPort() + ", saving into " + server.dir);
        server.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            // Each connection serves one request and is then closed, unlike a web server that
            // keeps HTTP/1.1 connections open; the answer sends Connection: close to match.
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (Exception ex) {
                if (!serverSocket.isClosed()) {
                    System.err.println("request failed: " + ex);
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String head = readHead(in);
        long length = -1;
        String contentType = "";
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Long.parseLong(line.substring(colon + 1).trim());
            } else if (name.equalsIgnoreCase("Content-Type")) {
                contentType = line.substring(colon + 1).trim();
            }
        }
        Matcher boundary = BOUNDARY.matcher(contentType);
        // A body sent without Content-Length, such as a chunked one, gets 400 here, whereas an
        // HTTP/1.1 server would read the chunked body.
        if (!head.startsWith("POST ") || length < 0 || !boundary.find()) {
            answer(socket.getOutputStream(), "400 Bad Request",
                    "<html><body>A multipart/form-data POST is expected.</body></html>");
            return;
        }
        byte[] body = in.readNBytes((int) length);
        StringBuilder page = new StringBuilder("<html><body><h3>Upload received</h3><ul>");
        saveParts(body, boundary.group(1), page);
        page.append("</ul></body></html>");
        answer(socket.getOutputStream(), "200 OK", page.toString());
    }

    /**
     * Reads up to and including the blank line that ends the request head.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int last4 = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            // The last four bytes read, one a byte: CR LF CR LF ends the head.
            last4 = (last4 << 8) | b;
            if (last4 == 0x0D0A0D0A) {
                break;
            }
        }
        return head.toString("ISO-8859-1");
    }

    /**
     * Each part stands between CRLF "--" boundary lines; its headers end at a blank line. Parts
     * with a filename are saved, and each one adds a line to the page.
     */
    private void saveParts(byte[] body, String boundary, StringBuilder page) throws IOException {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headerEnd < 0 ? -1 : indexOf(data, delimiter, headerEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher filename = FILENAME.matcher(new String(data, start, headerEnd - start, StandardCharsets.UTF_8));
            if (filename.find()) {
                String name = filename.group(1).replace('\\', '/');
                name = name.substring(name.lastIndexOf('/') + 1);
                int size = next - headerEnd - 4;
                if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
                    try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                        out.write(data, headerEnd + 4, size);
                    }
                    System.out.println("saved " + name + " (" + size + " bytes)");
                    page.append("<li>").append(escape(name)).append(": ").append(size).append(" bytes</li>");
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(OutputStream out, String status, String html) throws IOException {
        byte[] content = html.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html\r\nContent-Length: "
                + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }
}
