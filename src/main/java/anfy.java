/*
 * Hands one image consumer a whole pixel array, bytes or ints, as a single frame. Each
 * startProduction registers its consumer and repeats dimensions, colour model, hints, pixels and
 * frame end. The caller can therefore rewrite the shared array and call it again to show the next
 * frame.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// the applet's own image producer: each startProduction sends the whole
// pixel array again, so the one consumer that it keeps shows each new frame
public class anfy implements ImageProducer
{
    /**
     * Pixel (x, y) is read at array index offset + y * scan + x.
     */
    int width, height, offset, scan;
    ColorModel model;
    byte[] bytePixels; int[] intPixels;
    ImageConsumer consumer;

    public anfy(int w, int h, ColorModel cm, byte[] pix, int off, int scansize) {
        width = w; height = h; model = cm; bytePixels = pix; offset = off; scan = scansize; }

    public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scansize) {
        width = w; height = h; model = cm; intPixels = pix; offset = off; scan = scansize; }

    public synchronized void addConsumer(ImageConsumer ic) { consumer = ic; }
    public synchronized boolean isConsumer(ImageConsumer ic) { return ic == consumer; }
    public synchronized void removeConsumer(ImageConsumer ic) { if(ic == consumer) consumer = null; }
    public ImageConsumer getConsumer() { return consumer; }
    public void requestTopDownLeftRightResend(ImageConsumer ic) { }

    public synchronized void startProduction(ImageConsumer ic) {
        if(ic == null) return;
        consumer = ic;
        ic.setDimensions(width, height);
        ic.setColorModel(model);
        ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
            | ImageConsumer.SINGLEPASS);
        if(bytePixels != null) ic.setPixels(0, 0, width, height, model, bytePixels, offset, scan);
        else ic.setPixels(0, 0, width, height, model, intPixels, offset, scan);
        // SINGLEFRAMEDONE, not STATICIMAGEDONE, tells the consumer that more frames may follow, so
        // it stays attached for the next call.
        ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }
}
