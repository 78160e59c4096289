/*
 * Stand-in for the web browser that hosted the applet, in the way of the JDK's former
 * appletviewer: it reads a page's <applet code width height> and <param name value> tags, gives
 * the applet its stub and context with the page's folder as document and code base, calls init
 * and start in a frame, and prints each showDocument call. It registers a handler for javascript:
 * URLs so that the applet's javascript: URL reaches showDocument as a browser's plug-in did.
 *
 * java -cp target/classes browser.AppletHost PAGE.html
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {
    private static final Pattern APPLET = Pattern.compile("<applet\\b((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PARAM = Pattern.compile("<param\\b((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static boolean javascriptRegistered = false;

    private final URL base;
    private final Map<String, String> params;
    private Applet applet;

    public AppletHost(URL base, Map<String, String> params) {
        this.base = base;
        this.params = params;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java browser.AppletHost PAGE.html");
            System.exit(2);
        }
        open(new File(args[0])).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * Opens the first applet of the page in a frame, after its init and start.
     */
    public static JFrame open(File page) throws Exception {
        page = page.getAbsoluteFile();
        String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        Matcher tag = APPLET.matcher(html);
        if (!tag.find()) {
            throw new IOException("no <applet> tag in " + page);
        }
        Map<String, String> attributes = attributes(tag.group(1));
        Map<String, String> params = new HashMap<String, String>();
        Matcher param = PARAM.matcher(html);
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            if (p.get("name") != null) {
                params.put(p.get("name").toLowerCase(), p.get("value"));
            }
        }
        registerJavascript();
        AppletHost host = new AppletHost(page.getParentFile().toURI().toURL(), params);
        String code = attributes.get("code").replaceAll("\\.class$", "");
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        return host.start(applet, Integer.parseInt(attributes.get("width")),
                Integer.parseInt(attributes.get("height")));
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> map = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put(m.group(1).toLowerCase(), value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&amp;", "&"));
        }
        return map;
    }

    /**
     * A javascript: URL runs in the page, so the host only needs to know the protocol.
     */
    private static synchronized void registerJavascript() {
        if (!javascriptRegistered) {
            javascriptRegistered = true;
            URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null
                    : new URLStreamHandler() {
                        protected URLConnection openConnection(URL u) throws IOException {
                            throw new IOException("javascript: runs in the page");
                        }
                    });
        }
    }

    public JFrame start(Applet applet, int width, int height) {
        this.applet = applet;
        JFrame frame = new JFrame(applet.getClass().getName());
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(width, height));
        frame.getContentPane().add(applet);
        applet.init();
        applet.start();
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    // AppletStub

    public boolean isActive() {
        // True here from start() on, already during init. The applet API counts an applet active
        // only from just before its start call.
        return applet != null;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        // Always null here; a browser's context finds an applet of the page by its name.
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        System.out.println("showDocument " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
    }

    /**
     * The stream is dropped, so getStream gives null for every key; a browser's context keeps it.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }
}
