/*
 * Starts the applet from value "2" with no file and checks four colour model entries: three
 * palette entries and entry 65.
 */
import static org.junit.Assert.*;

import java.awt.image.IndexColorModel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// value 2: palette 2 and sky colour (2, 2, 2)
public class PaletteTest
{
    static voxel applet;

    @BeforeClass public static void start() throws Exception { applet = VoxelTest.open("2", null); }
    @AfterClass public static void stop() { VoxelTest.close(applet); }

    /**
     * Checks entry i of the applet's colour model, red, then green, then blue.
     */
    static void entry(int i, int r, int g, int b) {
        IndexColorModel m = applet.colorModel;
        assertEquals(r, m.getRed(i)); assertEquals(g, m.getGreen(i)); assertEquals(b, m.getBlue(i));
    }

    @Test public void paletteTwoSwapsGreenAndBlue() {
        entry(0, 0, 32, 16);
        entry(16, 0, 96, 32);
        entry(63, 255, 252, 219);
        entry(65, 2, 2, 2);
    }
}
