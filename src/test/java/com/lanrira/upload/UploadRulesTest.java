package com.lanrira.upload;

import static com.lanrira.upload.AppletDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylaza.dnd.util.CommonUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import server.UploadServer;

/**
 * What the applet's properties do before an upload: filters, limits, scaling and the demo's
 * lock-down.
 */
@Timeout(60)
public class UploadRulesTest {
    @TempDir
    File dir;
    File saved;
    UploadServer server;
    AppletDriver driver;

    @BeforeEach
    void startServer() throws Exception {
        saved = new File(dir, "saved");
        saved.mkdir();
        server = new UploadServer(0, saved, null, null);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
        if (driver != null) {
            driver.close();
        }
        new CommonUtil().setAllowTypes(null);
    }

    AppletDriver open(String code, Properties props) throws Exception {
        driver = new AppletDriver(dir, code, Map.of("url", "http://127.0.0.1:" + server.getPort() + "/upload"), props);
        return driver;
    }

    @Test
    void aTypeOutsideAllowTypesIsRejected() throws Exception {
        Properties props = new Properties();
        props.setProperty("allow_types", "jpg,png");
        open("com.lanrira.upload.ThinImageUpload", props);
        driver.paste(List.of(AppletDriver.file(dir, "a.jpg", 100), AppletDriver.file(dir, "b.exe", 100)));
        assertEquals("Some of the files that you are attempting to upload are unacceptable.", AppletDriver.closeDialog());
        Thread.sleep(500);
        assertEquals(0, saved.list().length);
    }

    @Test
    void anUploadOverMaxUploadShowsItsMessage() throws Exception {
        Properties props = new Properties();
        props.setProperty("max_upload", "10");
        props.setProperty("size_exceeded", "Ten kilobytes at most, please.");
        open("com.lanrira.upload.ThinImageUpload", props);
        driver.paste(List.of(AppletDriver.file(dir, "big.jpg", 6000), AppletDriver.file(dir, "big2.jpg", 6000)));
        assertEquals("Ten kilobytes at most, please.", AppletDriver.closeDialog());
        Thread.sleep(500);
        assertEquals(0, saved.list().length);
    }

    @Test
    void aScaledImageArrivesWithinTheLimits() throws Exception {
        File wide = new File(dir, "wide.png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", wide);
        Properties props = new Properties();
        props.setProperty("scale_images", "yes");
        props.setProperty("img_max_width", "100");
        props.setProperty("img_max_height", "100");
        open("com.lanrira.upload.ThinImageUpload", props);
        driver.paste(List.of(wide));
        File up = new File(saved, "wide.png");
        waitFor(() -> up.length() > 0 && driver.paneText().contains("Upload received"), 20000);
        BufferedImage image = ImageIO.read(up);
        assertEquals(100, image.getWidth());
        assertEquals(50, image.getHeight());
    }

    @Test
    void aDamagedImageRejectsTheScaledDropWhole() throws Exception {
        File wide = new File(dir, "wide.png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", wide);
        Properties props = new Properties();
        props.setProperty("scale_images", "yes");
        props.setProperty("img_max_width", "100");
        open("com.lanrira.upload.ThinImageUpload", props);
        driver.paste(List.of(AppletDriver.file(dir, "damaged.jpg", 500), wide));
        String shown;
        do {
            shown = AppletDriver.closeDialog();
        } while (shown.startsWith("Scaling"));
        assertEquals("Some of the files that you are attempting to upload are unacceptable.", shown);
        Thread.sleep(500);
        assertEquals(0, saved.list().length);
    }

    @Test
    void settingsThatNameNoPosterSaySo() throws Exception {
        Properties props = new Properties();
        props.setProperty("resumable", "yes");
        open("com.lanrira.upload.ThinImageUpload", props);
        driver.paste(List.of(AppletDriver.file(dir, "a.jpg", 100)));
        assertEquals("invalid protocol", AppletDriver.closeDialog());
    }

    @Test
    void theDemoCapsMaxUploadAndSendsThePageToTheStore() throws Exception {
        Properties props = new Properties();
        props.setProperty("max_upload", "500000");
        open("com.lanrira.upload.ThinImageDemo", props);
        Properties locked = driver.applet.dnd.getProps();
        assertEquals("100000", locked.getProperty("max_upload"));
        assertEquals(100000L * 1024, driver.applet.dnd.getUploadLimit());
        assertEquals("http://upload.vendor-store.example/store/", locked.getProperty("external_redir"));
        assertEquals("_top", locked.getProperty("external_target"));
        assertEquals("9000", locked.getProperty("redirect_delay"));
    }
}
