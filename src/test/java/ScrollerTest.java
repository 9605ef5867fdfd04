/*
 * Starts the applet with value "3" and a three-line text file, checking the scroller text and the
 * lines array.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// a text file named by the page's value: the scroller's text
public class ScrollerTest
{
    static voxel applet;

    @BeforeClass public static void start() throws Exception {
        applet = VoxelTest.open("3", "hello\r\nworld\nagain\n".getBytes());
    }
    @AfterClass public static void stop() { VoxelTest.close(applet); }

    @Test public void textScrolls() throws Exception {
        // Each CR and each LF becomes a space: two after hello, one at the end.
        assertEquals("hello  world again ", applet.scrollText);
        assertTrue(applet.scrollEnabled);
        int falls = 0;
        for (int i = 0; i < 3; i++) {
            int x = applet.scrollX;
            Thread.sleep(100);
            if (applet.scrollX < x) falls++;
        }
        // Requires scrollX to fall in at least two of three 100 ms steps, allowing one step where
        // it does not.
        assertTrue(falls >= 2);
    }

    @Test public void fileIsSplitIntoLines() throws Exception {
        applet.GetTheString("3", 1);
        assertArrayEquals(new String[] { "hello", "world", "again" }, applet.lines);
        File dir = new File(applet.getDocumentBase().toURI()).getParentFile();
        // A last line with no newline after it is still kept.
        Files.write(new File(dir, "last").toPath(), "hello\nworld".getBytes());
        applet.GetTheString("last", 1);
        assertArrayEquals(new String[] { "hello", "world" }, applet.lines);
    }
}
