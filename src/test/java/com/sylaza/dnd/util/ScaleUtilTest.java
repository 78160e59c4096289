/*
 * Exercises ScaleUtil: the size make_newSize computes for a limit, and the files transform writes
 * for graduated limits, grayscale, watermark and JPEG quality settings, read back with ImageIO.
 * Each check builds a fresh ScaleUtil from name/value settings and uses source images drawn in the
 * temp folder.
 */
package com.sylaza.dnd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrira.upload.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ScaleUtilTest {
    @TempDir
    File dir;

    /**
     * Settings come in name/value pairs, so ("a", "1", "b", "2") sets a=1 and b=2; an odd count
     * throws on the missing value.
     */
    ScaleUtil scaler(String... settings) {
        // The applet has loaded its messages before anything is scaled.
        new ResourceManager();
        Properties props = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
        ScaleUtil util = new ScaleUtil();
        util.setProps(props);
        return util;
    }

    /**
     * Fills the image with one color and writes it in the format named by the file's extension, so
     * "photo.png" is written as PNG.
     */
    File image(String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File f = new File(dir, name);
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), f);
        return f;
    }

    /** Every file below the output entries, folders walked. */
    static List<File> files(List<?> output) {
        List<File> all = new ArrayList<File>();
        for (Object o : output) {
            File f = (File) o;
            if (f.isDirectory()) {
                // listFiles gives no set order, but each scaled folder here holds a single file,
                // so the order of the outputs decides the order of the result.
                all.addAll(files(List.of(f.listFiles())));
            } else {
                all.add(f);
            }
        }
        return all;
    }

    @Test
    void newSizeKeepsTheRatioWithinTheLimitsAndNeverEnlarges() {
        ScaleUtil util = scaler();
        // A limit scales by the smaller of the two ratios, so 1600x1200 within 800x800 uses 0.5
        // and gives 800x600.
        util.dim_max = new Dimension(800, 800);
        assertEquals(new Dimension(800, 600), util.make_newSize(new Dimension(1600, 1200)));
        assertEquals(new Dimension(600, 800), util.make_newSize(new Dimension(1200, 1600)));
        util.dim_max = new Dimension(800, 300);
        // The ratios are 0.5 and 0.25, so the height limit wins and 1600x1200 becomes 400x300.
        assertEquals(new Dimension(400, 300), util.make_newSize(new Dimension(1600, 1200)));
        util.dim_max = new Dimension(800, 600);
        assertEquals(new Dimension(800, 200), util.make_newSize(new Dimension(1600, 400)));
        // 800/500 = 1.6 and 600/1000 = 0.6, so the height ratio applies and 500x1000 gives
        // 300x600.
        assertEquals(new Dimension(300, 600), util.make_newSize(new Dimension(500, 1000)));
        // A negative bound leaves that side unlimited: 100/500 = 0.2 turns 2000x500 into 400x100.
        util.dim_max = new Dimension(-1, 100);
        assertEquals(new Dimension(400, 100), util.make_newSize(new Dimension(2000, 500)));
        util.dim_max = new Dimension(100, -1);
        // 100/2000 = 0.05 would make the height 0.25; the result holds it at 1 pixel.
        assertEquals(new Dimension(100, 1), util.make_newSize(new Dimension(2000, 5)));
        util.dim_max = new Dimension(800, 800);
        // An image already inside the limits yields null, so nothing is enlarged.
        assertNull(util.make_newSize(new Dimension(400, 300)));
    }

    @Test
    void graduatedPassesWriteIntoTheirSizeFoldersBesideTheOriginal() throws Exception {
        File photo = image("photo.png", 400, 300, Color.RED);
        // Pass 0 fits 200x200 and pass 1 only a width of 40; upload_unscaled keeps the original as
        // the first output.
        ScaleUtil util = scaler("img_max_width[0]", "200", "img_max_height[0]", "200",
                "img_max_width[1]", "40", "upload_unscaled", "yes");
        List<?> output = util.transform(List.of(photo));
        assertEquals(photo, output.get(0));
        // Each pass writes into its own folder named by its limits, with nothing after the X when
        // no height is set.
        assertTrue(((File) output.get(1)).getPath().endsWith("200X200"));
        assertTrue(((File) output.get(2)).getPath().endsWith("40X"));
        List<File> scaled = files(output.subList(1, 3));
        assertEquals(2, scaled.size());
        BufferedImage first = ImageIO.read(scaled.get(0));
        BufferedImage second = ImageIO.read(scaled.get(1));
        // 400x300 scaled by 0.5 is 200x150 and by 0.1 is 40x30; the products compare the areas.
        assertEquals(200 * 150, first.getWidth() * first.getHeight());
        assertEquals(40 * 30, second.getWidth() * second.getHeight());
    }

    @Test
    void watermarkGrayscaleAndQualityShowInTheWrittenFile() throws Exception {
        File red = image("red.png", 300, 300, Color.RED);
        BufferedImage gray = ImageIO.read(files(scaler("grayscale", "yes").transform(List.of(red))).get(0));
        int rgb = gray.getRGB(10, 10);
        // Equal red, green and blue at a pixel show that the red image was written in gray.
        assertEquals(rgb & 0xff, (rgb >> 16) & 0xff);
        assertEquals(rgb & 0xff, (rgb >> 8) & 0xff);

        File black = image("black.png", 300, 300, Color.BLACK);
        // On an all-black image, any pixel whose blue part exceeds 100 can only come from the
        // drawn watermark text.
        BufferedImage marked = ImageIO.read(files(scaler("watermark", "COPY").transform(List.of(black))).get(0));
        boolean light = false;
        for (int x = 0; x < 300 && !light; x++) {
            for (int y = 0; y < 300 && !light; y++) {
                light = (marked.getRGB(x, y) & 0xff) > 100;
            }
        }
        assertTrue(light, "the watermark's text is drawn");

        File big = image("big.png", 400, 400, Color.BLACK);
        // The watermark names an address whose port is not a number, so it can't be fetched; the
        // 400-pixel image must still come out 100 wide.
        List<?> unmarked = scaler("img_max_width", "100", "watermark", "http://host:80a/mark.png").transform(List.of(big));
        assertEquals(100, ImageIO.read(files(unmarked).get(0)).getWidth(), "a watermark that can't be had leaves the scaling");

        File noisy = new File(dir, "noisy.jpg");
        // Colors that vary from pixel to pixel give detail that JPEG can't compress away, so the
        // quality setting visibly changes the file size.
        BufferedImage pattern = new BufferedImage(600, 600, BufferedImage.TYPE_3BYTE_BGR);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 600; y++) {
                pattern.setRGB(x, y, (x * 7919 + y * 104729) * 31);
            }
        }
        ImageIO.write(pattern, "jpg", noisy);
        long low = files(scaler("img_max_width", "300", "jpeg_quality", "0.1").transform(List.of(noisy))).get(0).length();
        long high = files(scaler("img_max_width", "300", "jpeg_quality", "1.0").transform(List.of(noisy))).get(0).length();
        // The same 600-pixel image scaled to 300 wide must be less than half as large at quality
        // 0.1 as at 1.0.
        assertTrue(low * 2 < high, low + " bytes at 0.1, " + high + " at 1.0");
    }
}
