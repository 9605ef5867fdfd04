/*
 * Starts the applet with value "3" and no file beside the page, so it builds its own landscape,
 * and checks the drawing, steering and the click. Its static helpers serve the other test classes
 * too: open starts a page through AppletViewer, halt and close end an applet, and picture, mouse
 * and click drive it from the test thread.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// the applet started from a page with one value and no file of that name beside it
public class VoxelTest
{
    static voxel applet;

    // writes a page with the one value (and a file of that name, when given) and opens it in the stand-in host
    static voxel open(String value, byte[] file) throws Exception {
        // A new temporary folder for each call keeps one applet from seeing another's files.
        File dir = Files.createTempDirectory("voxel").toFile();
        if (file != null) Files.write(new File(dir, value).toPath(), file);
        File page = new File(dir, "page.html");
        Files.write(page.toPath(), ("<applet code=\"voxel\" width=\"320\" height=\"200\">\n"
            + "<param name=\"\" value=\"" + value + "\">\n</applet>\n").getBytes());
        voxel a = (voxel) AppletViewer.open(page.getPath());
        // The wait lets the applet's thread draw frames before a test samples it.
        Thread.sleep(500);
        return a;
    }

    // ends the flight as stop() does, but lets the thread finish its frame instead of killing it in AWT's code
    static void halt(voxel a) {
        Thread t = a.thread; a.thread = null;
        try { if (t != null) t.join(2000); } catch (InterruptedException e) { }
    }

    static void close(voxel a) { halt(a); a.stop(); ((Frame) a.getParent()).dispose(); a.destroy(); }

    // the picture that the applet paints
    static BufferedImage picture(voxel a) {
        // 320 by 200 matches the page's size; painting into an image lets a test read pixels
        // without the screen.
        BufferedImage b = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics(); a.paint(g); g.dispose();
        return b;
    }

    static void mouse(voxel a, int id, int x, int y) {
        // dispatchEvent delivers the event on the calling thread, so the applet's fields have
        // already changed when it returns.
        a.dispatchEvent(new MouseEvent(a, id, System.currentTimeMillis(), 0, x, y, 1, false));
    }

    // what the host's showDocument printed during a click
    static String click(voxel a) {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The host's showDocument prints to standard output, so output is captured here and
        // restored in finally even if the press throws.
        System.setOut(new PrintStream(b, true));
        try { mouse(a, MouseEvent.MOUSE_PRESSED, 10, 10); } finally { System.setOut(out); }
        return b.toString();
    }

    @BeforeClass public static void start() throws Exception { applet = open("3", null); }
    @AfterClass public static void stop() { close(applet); }

    @Test public void landscapeIsShownAndMoves() throws Exception {
        BufferedImage one = picture(applet);
        Thread.sleep(300);
        BufferedImage two = picture(applet);
        Set<Integer> colours = new HashSet<>();
        boolean moved = false;
        // Only rows 100 to 194 are sampled: more than five colours there show a landscape, and any
        // pixel changed after 300 ms shows movement.
        for (int y = 100; y < 195; y++)
            for (int x = 0; x < 318; x++) {
                colours.add(one.getRGB(x, y));
                if (one.getRGB(x, y) != two.getRGB(x, y)) moved = true;
            }
        assertTrue(colours.size() > 5);
        assertTrue(moved);
    }

    @Test public void generatedHeightMapIsNotFlat() {
        short min = Short.MAX_VALUE, max = Short.MIN_VALUE;
        for (short h : applet.heightMap) { min = (short) Math.min(min, h); max = (short) Math.max(max, h); }
        assertTrue(max - min > 10);
    }

    @Test public void mouseSteersAndClickResets() {
        mouse(applet, MouseEvent.MOUSE_MOVED, 100, 100);
        float spin = applet.spin;
        mouse(applet, MouseEvent.MOUSE_MOVED, 90, 100);
        assertTrue(applet.spin < spin);
        spin = applet.spin;
        mouse(applet, MouseEvent.MOUSE_MOVED, 100, 100);
        assertTrue(applet.spin > spin);
        float speed = applet.speed;
        mouse(applet, MouseEvent.MOUSE_MOVED, 100, 110);
        assertTrue(applet.speed < speed);
        speed = applet.speed;
        mouse(applet, MouseEvent.MOUSE_MOVED, 100, 100);
        assertTrue(applet.speed > speed);
        // The press resets speed and spin to exactly 44000 and 0.01, whatever the moves before it
        // set.
        click(applet);
        assertEquals(44000F, applet.speed, 0F);
        assertEquals(0.01F, applet.spin, 0F);
    }

    @Test public void clickFollowsLinkOnlyOnLocalCopy() throws Exception {
        applet.isLocal = false;
        // Off the local copy a click prints no link and shows loaderWindow instead.
        assertEquals("", click(applet));
        assertTrue(applet.loaderWindow.isVisible());
        applet.loaderWindow.hide();
        applet.isLocal = true;
        String link = new File(new File(applet.getDocumentBase().toURI()).getParentFile(), "3").toURI().toURL().toString();
        // On the local copy the click opens the file named by the value beside the page; trim
        // drops println's line end.
        assertEquals(link, click(applet).trim());
        assertFalse(applet.loaderWindow.isVisible());
    }
}
