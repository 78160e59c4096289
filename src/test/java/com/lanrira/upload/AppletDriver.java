package com.lanrira.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import browser.AppletHost;

import com.sylaza.dnd.PosterBase;
import com.sylaza.dnd.events.TransferEvent;
import com.sylaza.dnd.events.UploadListener;
import com.sylaza.net.ProgressMonitorImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives an applet as a user does: a page opened by the host, files pasted onto the pane, and
 * the dialogs read and closed. It also keeps what the host printed.
 */
public class AppletDriver {
    public final ThinApplet applet;
    public final JFrame frame;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        PrintStream both = new PrintStream(System.out, true) {
            public void println(String s) {
                super.println(s);
                synchronized (printed) {
                    printed.writeBytes((s + "\n").getBytes());
                }
            }
        };
        System.setOut(both);
    }

    /**
     * Writes a page for the applet class with the params, and the properties into a props_file.
     */
    public AppletDriver(File dir, String code, Map<String, String> params, Properties props) throws Exception {
        StringBuilder page = new StringBuilder("<html><body><applet code=\"" + code + "\" width=\"400\" height=\"300\">\n");
        for (Map.Entry<String, String> p : params.entrySet()) {
            page.append("<param name=\"").append(p.getKey()).append("\" value=\"").append(p.getValue()).append("\">\n");
        }
        if (props != null) {
            File propsFile = new File(dir, "thinupload.properties");
            try (FileOutputStream out = new FileOutputStream(propsFile)) {
                props.store(out, null);
            }
            page.append("<param name=\"props_file\" value=\"").append(propsFile.toURI()).append("\">\n");
        }
        page.append("</applet></body></html>");
        File html = new File(dir, "page.html");
        Files.writeString(html.toPath(), page);
        frame = AppletHost.open(html);
        applet = (ThinApplet) frame.getContentPane().getComponent(0);
    }

    /**
     * Puts the files on the clipboard and chooses Paste, as the pane's popup menu does.
     */
    public void paste(final List<File> files) throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return files;
            }
        }, null);
        SwingUtilities.invokeAndWait(() -> ((JEditorPane) applet.pane).paste());
    }

    public String paneText() {
        String[] text = new String[1];
        try {
            SwingUtilities.invokeAndWait(() -> text[0] = ((JEditorPane) applet.pane).getText());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return text[0];
    }

    public void close() {
        frame.dispose();
    }

    public static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    public static <T> T waitFor(Supplier<T> value, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        T v;
        while ((v = value.get()) == null || Boolean.FALSE.equals(v)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
        return v;
    }

    /**
     * Waits for a dialog that shows a JOptionPane, runs fill (when given) as a user typing into
     * it, answers it with the value and returns its message.
     */
    public static String answerDialog(Object value, long millis, Runnable fill) throws Exception {
        JOptionPane pane = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane p = find(((JDialog) w).getContentPane(), JOptionPane.class);
                    if (p != null) {
                        return p;
                    }
                }
            }
            return null;
        }, millis);
        Object message = pane.getMessage();
        // A dialog resets its pane's value when its shown event comes, so that event goes first.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> {
            if (fill != null) {
                fill.run();
            }
            pane.setValue(value);
        });
        return String.valueOf(message);
    }

    public static String closeDialog() throws Exception {
        return answerDialog(JOptionPane.OK_OPTION, 15000, null);
    }

    /** Closes the next dialog from another thread, for a caller that blocks on it. */
    public static CompletableFuture<String> closeDialogLater() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return closeDialog();
            } catch (Exception e) {
                return e.toString();
            }
        });
    }

    /**
     * Hands the files to the poster as DNDPlus does, with a monitor sized for them, and returns the
     * event of the upload, or null when none came within 30 seconds.
     */
    public static TransferEvent post(PosterBase poster, Properties props, List<File> files) throws Exception {
        poster.setProps(props);
        ProgressMonitorImpl monitor = new ProgressMonitorImpl();
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        monitor.setBytesToRead(size);
        monitor.setFilesToUpload(files.size());
        poster.setMonitor(monitor);
        poster.setParentPath(files.get(0));
        TransferEvent[] event = new TransferEvent[1];
        poster.addUploadListener(new UploadListener() {
            public void uploadCompleted(TransferEvent e) {
                event[0] = e;
            }

            public void uploadCanceled(TransferEvent e) {
                event[0] = e;
            }
        });
        Thread t = new Thread(() -> poster.doStuff(files));
        t.start();
        t.join(30000);
        return event[0];
    }

    /**
     * Reads a request's head and then its Content-Length bytes of body, given back as ISO-8859-1
     * text.
     */
    public static String[] readRequest(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        Matcher m = Pattern.compile("Content-Length: (\\d+)").matcher(head);
        m.find();
        byte[] body = in.readNBytes(Integer.parseInt(m.group(1)));
        return new String[] {head.toString(), new String(body, StandardCharsets.ISO_8859_1)};
    }

    /** A file of random bytes. */
    public static File file(File dir, String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Fails unless the two files hold the same bytes. */
    public static void assertSameBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
