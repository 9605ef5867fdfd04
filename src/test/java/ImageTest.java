/*
 * Starts the applet from value "3" with a flat grey PNG of that name and checks three things: that
 * heights are read from its brightness, where the overlay is painted, and that a one-pass animated
 * overlay leaves the flight moving.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// a grey 256 x 256 image named by the page's value: the height map and the overlay
public class ImageTest
{
    static final int GREY = 100;
    static voxel applet;

    @BeforeClass public static void start() throws Exception {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) image.setRGB(x, y, GREY * 0x010101);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        applet = VoxelTest.open("3", png.toByteArray());
    }
    @AfterClass public static void stop() { VoxelTest.close(applet); }

    @Test public void heightMapIsReadFromImage() {
        // Every entry must be 255 - 100 = 155, so height is the grey level inverted.
        for (short h : applet.heightMap) assertEquals(255 - GREY, h);
    }

    @Test public void overlayIsPaintedAtTheValue() throws Exception {
        // Scrolling is turned off and the thread halted so the painted picture holds still while
        // it is sampled.
        applet.scrollEnabled = false;
        VoxelTest.halt(applet);
        BufferedImage p = VoxelTest.picture(applet);
        // getRGB reports full alpha for an RGB image, so the expected value is 0xff646464; the *
        // binds before the |.
        int grey = 0xff000000 | GREY * 0x010101;
        // Grey at (3, 3) and (250, 190) but not in column 2 or row 2 means the overlay starts at
        // (3, 3).
        assertEquals(grey, p.getRGB(3, 3));
        assertEquals(grey, p.getRGB(250, 190));
        assertNotEquals(grey, p.getRGB(2, 100));
        assertNotEquals(grey, p.getRGB(100, 2));
    }

    // an animated overlay that plays once: the flight goes on after its last frame
    @Test public void flightGoesOnAfterOverlayEnds() throws Exception {
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(gif);
        w.setOutput(out);
        w.prepareWriteSequence(null);
        for (int f = 0; f < 3; f++)
            w.writeToSequence(new IIOImage(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), null, null), null);
        w.endWriteSequence();
        out.close();
        voxel a = VoxelTest.open("3", gif.toByteArray());
        try {
            a.hasAnimation = true; // what run() sets when CheckAniGIF sees the overlay's frames
            // The first wait gives the overlay time to play through before offsetX is read; the
            // flight must still move it in the next 500 ms.
            Thread.sleep(300);
            int x = a.offsetX;
            Thread.sleep(500);
            assertNotEquals(x, a.offsetX);
        } finally { VoxelTest.close(a); }
    }
}
