/*
 * Flies a viewpoint over a wrapping 256 by 256 height map and draws the shaded landscape into a
 * pixel buffer, with an optional overlay image and a text scroller on top. init reads the applet
 * parameters, builds the palette, the height and shade maps, the pixel arrays and the image
 * source, then the back buffer. The thread started by start loops in run: it casts the view into
 * the pixel buffer, moves the viewer, pushes the pixels out through a MemoryImageSource or an anfy
 * producer, composes the back buffer and paces the frame. Mouse moves steer spin and speed, and
 * clicks reset them and open a link or show a window.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class voxel extends Applet implements Runnable, ImageObserver
{
    /**
     * Image producer used instead of pixelSource when the animated MemoryImageSource calls are not
     * available; it is built over the same pixel array.
     */
    anfy producer;
    MemoryImageSource pixelSource;
    /**
     * True only after setupImageSource has switched pixelSource into animated mode, which picks
     * newPixels over startProduction in producefixed.
     */
    boolean animated = false;
    Toolkit toolkit;
    int frameDelay;
    long lastFrameTime;
    Thread thread;
    Lware loaderWindow;
    /**
     * bufWidth and bufHeight are the applet size divided by pixelScale, and viewWidth and
     * viewHeight are those times pixelScale, so leftover edge pixels are dropped; for example 321
     * by 200 at scale 2 gives a 160 by 100 buffer and a 320 by 200 view.
     */
    int frameCounter, gcInterval, threadPriority,
        viewWidth, viewHeight, bufWidth, bufHeight, pixelScale;
    private Image aniImage;
    int aniX, aniY;
    String scaleText, contrastText, paletteText, intensityText,
        trueColorText, redText, greenText, blueText,
        gcIntervalText, threadPriorityText;
    Frame frame;
    int[] palettePixels;
    /**
     * Template for the rows from bandStart to bandEnd, filled with palette index 65, copied over
     * the indexed frame before each render to wipe last frame's terrain.
     */
    byte[] indexBuffer;
    /**
     * Both maps are 256 by 256 with index row * 256 + column; every neighbour lookup masks with
     * 0xff or 0xff00, so the map wraps at its edges.
     */
    short[] heightMap, shadeMap;
    int loopIndex;
    int scratchIndex;
    int dragFrames;
    /**
     * speed is in 16.16 fixed-point map units per frame, because drawSpoke takes the map column
     * from bits 16 to 23; the start value 44000 moves about 0.67 cells per frame. spin is the turn
     * in radians per frame.
     */
    float speed, spin, angle, dragStep;
    int offsetX, offsetY, contrast;
    /**
     * pi / 4: the spokes span from angle minus this to angle plus this, giving a 90 degree wide
     * view.
     */
    static final double QUARTER_PI = 0.7853981633974483D;
    /**
     * horizon is a row in the buffer, while bandStart and bandEnd are pixel offsets of the rows
     * that are cleared each frame; paletteMode picks the channel mix and intensity scales terrain
     * height.
     */
    int bandLength, cursor, bandStart, bandEnd, horizon, paletteMode,
        intensity;
    byte[] indexedPixels; boolean truecolor = false;
    int[] pixelsRgb, paletteRgb;
    int paletteR, paletteG, paletteB, baseColor;
    /**
     * 128-entry planes for the IndexColorModel; only entries 0 to 63 and 65 are filled, and init
     * drops the arrays once the colour model and paletteRgb exist.
     */
    byte[] redPlane, greenPlane, bluePlane;
    private Image sourceImage; private Image backBuffer;
    private Graphics backGraphics; IndexColorModel colorModel;
    boolean imageReady = false; boolean hasAnimation = false;
    final String emptyStr = decodeString("");
    boolean isLocal = false; URL linkUrl;
    boolean linkInNewWindow = false; String delayText;
    /**
     * Per buffer column: columnTop is the highest row drawn so far this frame, and columnLast is
     * the shade of the previous spoke in that column, with -1 meaning none yet.
     */
    int[] columnTop, columnLast;
    int spokeCount, areaWidth, areaHeight;
    int scrollX, baseY, textWidth, lineHeight, descent; 
    String scrollText; int scrollSpeed;
    boolean scrollEnabled, shadowEnabled; Color textColor, shadowColor;
    Font scrollFont; int waveAmplitude, waveSpeed, waveFrequency, waveIndex;
    /**
     * Wave scroller tables: the text strip's top row per screen column, and the copyArea vertical
     * offset that moves the strip back from the scratch rows.
     */
    int[] waveYs, waveClipYs; // for wave scroller arrays
    String lines[]; int scrollMode, fontSteps;
    Font zoomFonts[]; int zoomMinSize, zoomMaxSize; 
    private int tiltAmount; int curBaseY, tiltPhase, tiltStep,
        vertOffset, lineSpacing, lineX[], zoomFontIndex, zoomLineIndex;
    /**
     * Centre of the applet for the zoom scroller; clipHeight is the height of the text strip and
     * also the number of scratch rows added below the view in the back buffer.
     */
    float centerX, centerY; int clipHeight, clipHeightMinus;
    String statusMessage;
    int lastMouseX, lastMouseY; public static int guard;
    
	/**
	 * Sets imageReady only when an update for the overlay image carries exactly FRAMEBITS, and
	 * always returns true so update calls keep coming.
	 */
	public boolean imageUpdate(Image i, int infoflags, int x, int y, 
      int width, int height) { // note when the overlay has a new frame
        if(i==aniImage) {
            if(infoflags==FRAMEBITS) imageReady = true;
            return true;
        } else return true;
    }

    
	/**
	 * Hides the window, releases the overlay, back buffer and its Graphics, and asks for a garbage
	 * collection.
	 */
	public void destroy() {
        if(loaderWindow!=null) loaderWindow.hide();
        loaderWindow = null;
        if(aniImage!=null) aniImage.flush(); aniImage = null;
        if(backBuffer!=null) backBuffer.flush(); backBuffer = null;
        if(backGraphics!=null) backGraphics.dispose(); backGraphics = null;
        System.gc();
    }
	
                  
    /**
     * For an animated overlay, waits in 8 ms sleeps until imageUpdate flags a new frame or the
     * image reports complete, error or abort, then clears the flag for the next frame.
     * Synchronized because notifyAll needs the monitor.
     */
    public synchronized void prepaniframe() {
        if(hasAnimation) {
            notifyAll();                   
            while(!imageReady && (checkImage(aniImage,this) & (ALLBITS|ERROR|ABORT)) == 0) { Thread.yield(); // animated update if required
                try { Thread.sleep(8); }
                  catch (InterruptedException _ex) { }
            }
            imageReady = false;
        }
        // The overlay is drawn onto the back buffer at its parameter position, over the landscape
        // and under the scroller.
        backGraphics.drawImage(aniImage,aniX,aniY,this);
    }
     
        /**
         * Starts loading the overlay and, in animated mode only, waits three times 100 ms and
         * returns whether a frame arrived; run stores the result in hasAnimation.
         */
        public synchronized boolean CheckAniGIF() { // verify ani status
        prepareImage(aniImage,this);
        if(animated) { for(int i=0; i<3; i++) { 
            notifyAll(); Thread.yield(); try { Thread.sleep(100); }
            catch (InterruptedException _ex) { }
        } return imageReady; } else return false;
    }

    /**
     * Retries fetchImage once if the first call fails with NoSuchMethodError.
     */
    Image loadImage(String s) {        // load images
    try { return fetchImage(s); }
    catch (NoSuchMethodError _ex) { return fetchImage(s); }
    }

    /**
     * Resolves the name against the document base and returns null for a malformed URL; later
     * failures also end in a null return.
     */
    synchronized Image fetchImage(String s) {
    URL url = null;  Image image = null;
        try { url = new URL(getDocumentBase(), s); }
        catch (MalformedURLException _ex) { return null; }
    // First tries the URL text as a class resource name, reading it in 512-byte chunks and
    // building the image from the bytes.
    try { try { InputStream in = getClass().getResourceAsStream(url.toString());
    if(in != null) {
    ByteArrayOutputStream imgStream = new ByteArrayOutputStream(1024);
    byte abyte0[] = new byte[512]; boolean flag = false; byte aByte[];
        try {
                    while(!flag) { // try fetching class stream image resource
                    int i = in.read(abyte0, 0, 512);
                    if(i == -1) flag = true;
                    else { imgStream.write(abyte0, 0, i);
						   imgStream.flush(); } }
                    aByte = imgStream.toByteArray();
                    imgStream.close();
                    in.close();
                } catch (IOException _ex) { aByte = null; try { in.close(); } catch (IOException e) { } }
        System.gc();
        if(aByte != null) {
        image = getToolkit().createImage(aByte);
        prepareImage(image,this);
    } } } catch (NoSuchMethodError _ex) { } }
    catch (SecurityException _ex) { }
    // if the class stream resource is not available
    // use the standard get image routine
    if(image == null) { int l = 0;
    // Fallback: alternates the default toolkit and the applet getImage, waiting on a MediaTracker
    // each time; success sets l to 6 to leave the loop, so at most five tries, but a
    // NullPointerException before l++ repeats a try without counting it.
    while (l < 5) { try { if (l % 2==0)
	image=Toolkit.getDefaultToolkit().getImage(url);
    else image = getImage(url); l++; MediaTracker tracker = new MediaTracker(this);
    notifyAll(); Thread.yield();try {
    tracker.addImage(image, 0); tracker.waitForID(0); 
    } catch (InterruptedException _ex) { image = null; }
        if (tracker.isErrorID(0)) { image=null; } else l=6; 
        } catch (NullPointerException _ex){ System.gc();}        
    } }
    // On failure shows a status message 25 times at 250 ms, about 6.25 seconds, before returning
    // null.
    if (image == null) { for (int k = 0; k < 25; k++) { 
    showStatus(new StringBuffer(decodeString("")).append(s).append
	(decodeString("")).toString());
    try {Thread.sleep(250L);} catch (InterruptedException _ex) {}
	}
    }  else {
    while(image.getWidth(this) < 0) { notifyAll(); Thread.yield();
    try {Thread.sleep(100L);} catch (InterruptedException _ex) {}
    } }
    return image;
	}
    
	/**
	 * Never returns: it keeps showing a status message every 500 ms, so an init that calls it
	 * never finishes.
	 */
	private final void runStatusLoop() {
        while (true)
            try { showStatus(decodeString("")); 
            Thread.sleep(500L); }
                catch (InterruptedException _ex) { }
    }

    

    /**
     * Subtracts j; a result below k wraps to l - (k - i - 1), so with k 0 and l 64 a result of 2
     * stays 2 and -1 becomes 64; the result is cut to a byte.
     */
    byte wrapIndex(int i, int j, int k, int l)
    {
        int i1 = (i -= j) >= k ? i : l - (k - i - 1);
        return (byte)i1; }

    public void init()
    {
        setLayout(null); addNotify();
        // The status message shown when the mouse enters the applet.
        statusMessage = getParameter(decodeString(""));
        toolkit = getToolkit(); 
        String s = getParameter(decodeString(""));
        // without the expected parameter the applet stalls on a status message
        if (s == null || !s.startsWith(decodeString(""))) runStatusLoop();
        loaderWindow = new Lware(this,decodeString(""));
        loaderWindow.hide(); String s2;
        try { s2 = getDocumentBase().getProtocol(); }
        catch (SecurityException _ex) { s2 = decodeString(""); }
        String s6; try { s6 = getDocumentBase().getHost(); }
        catch (SecurityException _ex) { s6 = ""; }
        s6.toLowerCase(); s2.toLowerCase();
        String s3;
        // Pages from some protocols, empty hosts or certain host names count as local; in that
        // case the link parameter is read directly.
        if (s2.equals(decodeString("")) || s6.length() < 1
            || s6.startsWith(decodeString("")) || s6.equals(decodeString(""))) {
            isLocal = true;
            s3 = getParameter(decodeString(""));
        } else {
            // Drops the first four characters of the host when it starts with a certain prefix.
            if (s6.startsWith(decodeString(""))) s6 = s6.substring(4);
            int i1 = s6.length();
            if (i1 > 0) {
                // every fifth character of the host: '0' becomes '1'
                char ac[] = new char[i1];
                s6.getChars(0, i1, ac, 0);
                for (int k = 0; k < i1; k += 5) if (ac[k] == '0') ac[k] = '1';
                s6 = new String(ac);
            }
            String s7 = getParameter(decodeString(""));
            if (s7 != null && s7.length() > 5) {
                s7.toLowerCase();
                // the parameter holds '+' separated entries
                int j1 = 1;
                // j1 counts the '+' separated entries and ai holds the end index of each; for
                // example "a+bc" gives j1 2, ai {1, 4} and entries "a" and "bc".
                for (int k1 = 0; k1 < s7.length(); k1++) if (s7.charAt(k1) == '+') j1++;
                int ai[] = new int[j1];
                if (j1 == 1) ai[0] = s7.length();
                else {
                    int l = 0;
                    for (int k1 = 0; k1 < s7.length(); k1++) if (s7.charAt(k1) == '+') { ai[l] = k1; l++; }
                    ai[l] = s7.length();
                }
                String as[] = new String[j1];
                int start = 0;
                for (int k2 = 0; k2 < j1; k2++) {
                    try { as[k2] = s7.substring(start, ai[k2]); }
                    catch (StringIndexOutOfBoundsException _ex) { }
                    start = ai[k2] + 1;
                }
                // Each entry is passed through loaderWindow.dr and compared with the changed host;
                // any match sets isLocal.
                for (int k3 = 0; k3 < j1; k3++)
                    if (s6.equals(loaderWindow.dr(as[k3], 0, isLocal))) isLocal = true;
            }
            s3 = getParameter(decodeString(""));
        }
        // A link parameter equal to one special value leaves linkUrl null, so clicks open nothing.
        if (s3 != null) {
            if (!s3.equalsIgnoreCase(decodeString(""))) {
                try { linkUrl = new URL(getDocumentBase(), s3); }
                catch (MalformedURLException _ex) { linkUrl = null; }
            }
        }
        String s4 = getParameter(decodeString(""));
        if (s4 != null && s4.equalsIgnoreCase(decodeString(""))) { linkInNewWindow = true; }
        // Climbs the parents to the enclosing Frame, whose cursor shows wait now and hand or
        // default in run; it relies on a Frame ancestor existing.
        Container container = getParent();
        while (!(container instanceof Frame)) container = container.getParent();
		frame = (Frame) container;
		frame.setCursor(Frame.WAIT_CURSOR);
        String s5 = getParameter(decodeString(""));
        if (s5 != null && !s5.equalsIgnoreCase(decodeString(""))) {
            // The overlay is optional; its position parameters default to 0, and Integer.valueOf
            // throws NumberFormatException on non-numeric text, here and in every parse below.
            aniImage = loadImage(s5);
            if (aniImage != null) {
                String s8 = getParameter(decodeString("")); if (s8 == null) s8 = "0";
                aniX = Integer.valueOf(s8);
                s8 = getParameter(decodeString("")); if (s8 == null) s8 = "0";
                aniY = Integer.valueOf(s8);
            }
        }
        delayText = getParameter(decodeString(""));
        if (delayText == null) delayText = decodeString("");
        frameDelay = Integer.valueOf(delayText);
        scaleText = getParameter(decodeString(""));
        if (scaleText == null) scaleText = "0";
        contrastText = getParameter(decodeString(""));
        if (contrastText == null) contrastText = "0";
        paletteText = getParameter(decodeString(""));
        if (paletteText == null) paletteText = "0";
        intensityText = getParameter(decodeString(""));
        if (intensityText == null) intensityText = decodeString("");
        trueColorText = getParameter(decodeString(""));
        if (trueColorText != null && trueColorText.equalsIgnoreCase(decodeString(""))) truecolor = true;
        else truecolor = false;
        redText = getParameter(decodeString(""));
        if (redText == null) redText = "0";
        greenText = getParameter(decodeString(""));
        if (greenText == null) greenText = "0";
        blueText = getParameter(decodeString(""));
        if (blueText == null) blueText = "0";
        gcIntervalText = getParameter(decodeString(""));
        if (gcIntervalText == null) gcIntervalText = "0";
        threadPriorityText = getParameter(decodeString(""));
        if (threadPriorityText == null) threadPriorityText = "0"; paletteR = Integer.valueOf(redText);
        paletteG = Integer.valueOf(greenText); paletteB = Integer.valueOf(blueText);
        gcInterval = Integer.valueOf(gcIntervalText); threadPriority = 
           Integer.valueOf(threadPriorityText);
        // Clamps: a GC interval of 0 never matches the counter, which is at least 1 when compared,
        // so no timed collection; priority is held in 1 to 10.
        if (gcInterval < 0) gcInterval = 0;
        if (threadPriority > Thread.MAX_PRIORITY) threadPriority = Thread.MAX_PRIORITY;
        else if (threadPriority < Thread.MIN_PRIORITY) threadPriority = Thread.MIN_PRIORITY;
	    // Packs the background colour as opaque ARGB; the components are shifted without masking,
	    // so each is expected in 0 to 255.
	    baseColor = 0xff000000 | paletteR << 16 | paletteG << 8 | paletteB;
        contrast = Integer.valueOf(contrastText);
        intensity = Integer.valueOf(intensityText);
        // Further clamps: intensity 50 to 200, palette mode 1 to 27, pixel scale 1 to 8.
        if (intensity > 200) intensity = 200;
        else if (intensity < 50) intensity = 50;
        paletteMode = Integer.valueOf(paletteText);
        if (paletteMode > 27) paletteMode = 27;
        else if (paletteMode < 1) paletteMode = 1;
        pixelScale = Integer.valueOf(scaleText);
        if (pixelScale > 8) pixelScale = 8;
        else if (pixelScale < 1) pixelScale = 1;
        scaleText = getParameter(decodeString(""));
        if (scaleText == null) scaleText = "0";
        // A second parameter, read into scaleText again, sets spokeCount, which adds spokes to the
        // fixed 100 of depth.
        spokeCount = Integer.valueOf(scaleText); Dimension dimension = size();
        bufWidth = dimension.width / pixelScale; bufHeight = dimension.height / pixelScale;
        viewWidth = bufWidth * pixelScale; viewHeight = bufHeight * pixelScale;
        // For a 160 by 100 buffer: horizon is row 25, bandStart 4000, bandEnd 160 * 66 = 10560,
        // and bandLength 6560 pixels.
        horizon = bufHeight / 4;  bandStart = bufWidth * horizon;
        bandEnd = bufWidth * (int)(bufHeight / 1.5D);
        bandLength = bandEnd - bandStart;
        redPlane  = new byte[128];
        greenPlane  =  new byte[128];
        bluePlane  =   new byte[128];
        // dopalette fills entries 0 to 63 of the planes, and entry 65 gets the background colour
        // used for sky and cleared band.
        dopalette(new byte[64], new byte[64],   new byte[64]);
        redPlane [65] = (byte)paletteR;
        greenPlane [65] = (byte)paletteG;
        bluePlane [65] = (byte)paletteB;
        // 7 bits select among the 128 entries of the planes.
        colorModel = new IndexColorModel(7, 128, redPlane ,  greenPlane , bluePlane , 255);
        // True colour: the sky rows above bandStart get baseColor once, paletteRgb expands the 64
        // palette entries to opaque ARGB, and palettePixels is the band template copied each
        // frame.
        if (truecolor) {
            pixelsRgb = new int[bufWidth * bufHeight];
            for (cursor = 0; cursor < bandStart; cursor++) pixelsRgb[cursor] = baseColor;
            paletteRgb = new int[64];
            for (loopIndex = 0; loopIndex < 64; loopIndex++)
                paletteRgb[loopIndex] = 0xff000000 | ((redPlane [loopIndex] & 0xff) << 16)
                    | ((greenPlane [loopIndex] & 0xff) << 8) | bluePlane [loopIndex] & 0xff;
            palettePixels = new int[bandLength];
            for (cursor = 0; cursor < bandLength; cursor++) palettePixels[cursor] = baseColor;
        } else {
            // Indexed mode does the same with palette index 65, which holds the background colour.
            indexedPixels = new byte[bufWidth * bufHeight];
            for (cursor = 0; cursor < bandStart; cursor++) indexedPixels[cursor] = 65;
            indexBuffer = new byte[bandLength];
            for (cursor = 0; cursor < bandLength; cursor++) indexBuffer[cursor] = 65;
        }
        heightMap = new short[65536]; shadeMap = new short[65536];
        columnTop = new int[bufWidth]; columnLast = new int[bufWidth];
        // Must follow the contrast parse and the map allocation, since buildHeightMap reads
        // contrast to make the shade map.
        buildHeightMap();
        angle = 0.0F; offsetY 
        	= 0; offsetX  = 0;
        dragFrames = 0; dragStep = 4096F;
        speed= 22000F * 2; spin = 0.01F;
        try { setupImageSource(); }
        catch (NoSuchMethodError _ex) { setupImageSource(); }
        // scrollinitial sets clipHeight, so it must run before the back buffer is made clipHeight
        // rows taller than the view for the wave scroller's scratch strip.
        scrollinitial(); backBuffer = createImage(viewWidth, viewHeight+clipHeight);
        backGraphics = backBuffer.getGraphics();
        redPlane  = greenPlane  = bluePlane  = null;
    }

    /**
     * Wraps the pixel array in a MemoryImageSource so that newPixels resends the array in place;
     * the colour model matches the chosen mode.
     */
    void setupImageSource() {
        if(!truecolor) pixelSource = new MemoryImageSource(bufWidth, bufHeight, colorModel, 
            indexedPixels, 0, bufWidth);
        else pixelSource = new MemoryImageSource(bufWidth, bufHeight, new DirectColorModel(24,
            0xff0000, 0xff00, 255), pixelsRgb, 0, bufWidth); String s = null;
         try { s = System.getProperty(decodeString("")); }
            catch (SecurityException | IllegalArgumentException _ex) { s = decodeString(""); }
            // Animated mode is tried unless a system property starts with a given prefix; a
            // missing method makes it fall back to the producer.
            if (!s.startsWith(decodeString(""))) try {
                pixelSource.setAnimated(true);
                pixelSource.setFullBufferUpdates(true); sourceImage =
                    createImage(pixelSource); pixelSource.newPixels();
                animated = true;              }
            catch (NoSuchMethodError _ex) { animated = false; }
        if(!animated) {
            pixelSource = null; if(!truecolor) producer = new anfy(bufWidth, bufHeight, 
                colorModel,indexedPixels, 0, bufWidth); else
                producer = new anfy(bufWidth, bufHeight, 
                new DirectColorModel(24, 0xff0000, 0xff00,255), pixelsRgb, 0, bufWidth);
            sourceImage = createImage(producer); }
            } public void start() {
        if(thread == null) { thread = new Thread(this);
            thread.start();
        } }
    /**
     * Stops the thread and clears the field, which also ends the while test in run.
     */
    public void stop() { if(thread != null && thread.isAlive()) { 
		thread.stop(); }
        thread = null;
        }

    /**
     * Frame loop: render, move, publish pixels, compose the back buffer, blit it, then pace.
     */
    public void run() {  // start animation loop
        thread.setPriority(threadPriority);
        showStatus("");  System.gc();
        lastFrameTime = System.currentTimeMillis();
        Graphics g = getGraphics();
        // Checks only once whether the overlay animates; the result decides whether prepaniframe
        // waits for frames.
        if(aniImage!=null && !hasAnimation) hasAnimation = CheckAniGIF();
        if(linkUrl!=null) frame.setCursor(Frame.HAND_CURSOR);
        else frame.setCursor(Frame.DEFAULT_CURSOR);
        loaderWindow.dr(decodeString(""),1,isLocal);
        while(thread!=null) { // render the landscape and move the viewer
            if(!truecolor) renderRays(offsetX, offsetY, angle);
            else renderRaysColor(offsetX, offsetY, angle);
            // The viewer moves speed units along its heading; with speed 44000 and angle 0,
            // offsetX grows by 44000, about 0.67 map cells, per frame.
            offsetX = (int)(offsetX + speed * Math.cos(angle));
            offsetY = (int)(offsetY + speed * Math.sin(angle));
            angle += spin; // increment angle state
            if(++frameCounter == gcInterval) { System.gc(); 
				frameCounter = 0; }
            try { producefixed(); }
               catch (NoSuchMethodError _ex) { }
            // At scale 1 the image is copied as is; otherwise prepscaled waits for the scaled
            // version before it is stretched to the view size.
            if(pixelScale==1) backGraphics.drawImage(sourceImage,0,
                0,this); else { prepscaled(); // scaled animation prep
         	backGraphics.drawImage(sourceImage,0,0,viewWidth,viewHeight,this); }
            if(aniImage!=null) prepaniframe(); // animated overlay prep
            if(scrollEnabled) scrolltext(backGraphics); 
     g.drawImage(backBuffer, 0, 0, this);
     waitsync(); // keep the frame rate
        }  }

    /**
     * Pushes the changed pixel array to consumers, by newPixels in animated mode or by restarting
     * production for the producer's consumer.
     */
    public final void producefixed() { try {
        if(animated) { pixelSource.newPixels(); }
        else { producer.startProduction(producer.getConsumer()); }
        } catch (NoSuchMethodError _ex) { }
    }     
    /**
     * Spins with yields until the scaled copy of the source image reports a frame, completion,
     * error or abort.
     */
    public synchronized void prepscaled() {
        prepareImage(sourceImage,viewWidth,viewHeight,this); 
            notifyAll(); do { Thread.yield(); if((checkImage(sourceImage,
                viewWidth,viewHeight,this)&(FRAMEBITS|ALLBITS|ERROR|ABORT))!=0) break;
            } while (true);
    }

    public synchronized void waitsync() { // pace frames to at least 10 ms plus the delay
        Thread.yield(); toolkit.sync();
        // Sleeps so at least 10 ms pass since lastFrameTime, else 1 ms; for example 4 ms spent
        // sleeps 6 ms.
        long remaining = 10L - (System.currentTimeMillis() - lastFrameTime);
        if(remaining > 0L) { try { Thread.sleep(remaining); }
            catch (InterruptedException _ex) { } }
        else { try { Thread.sleep(1L); }
            catch (InterruptedException _ex) { } }
        // lastFrameTime is taken before the frameDelay sleep, so that sleep counts toward the next
        // frame's 10 ms; a delay of 10 or more leaves only the 1 ms sleep.
        lastFrameTime = System.currentTimeMillis();
        try { Thread.sleep(frameDelay); }
            catch (InterruptedException _ex) { }
    }

    /**
     * Redraws the last rendered frame without rendering a new one; it needs the back buffer made
     * in init.
     */
    public final void paint(Graphics g) { // refresh animation updates
        if(sourceImage != null) { if(pixelScale == 1)
          backGraphics.drawImage(sourceImage, 0, 0, this); // buffer animation update
          else { prepscaled();    backGraphics.drawImage(sourceImage, 
                      0, 0,viewWidth, viewHeight, this); }
          if(aniImage != null) prepaniframe();
          if(scrollEnabled) scrolltext(backGraphics);  
      g.drawImage(backBuffer, 0, 0, this);       
        } }
    
	public final void update(Graphics g) { paint(g); }

    /**
     * A missing colour parameter becomes 0.
     */
    final int colorValue(String s) { return s == null ? 0 : Integer.valueOf(s); }

    /**
     * Clamps to 0 to 255, so 300 gives 255 and -5 gives 0.
     */
    final short clampColor(int i) {
        short word0 = (short)(i < 0 ? 0 : i > 255 ? 255 : i);
        return word0; }
	
    /**
     * Heights come from a 256 by 256 image when one loads, else from random midpoint subdivision;
     * then three smoothing passes and a slope shade run in both cases.
     */
    final void buildHeightMap() { // build height and shade maps
        boolean randomMap = true;
        String s = getParameter(decodeString(""));
        if (s != null) { if (!s.equalsIgnoreCase(decodeString(""))) { 
        Image image = loadImage(s); if (image != null) { 
            randomMap = false; int pixels[] = new int[65536];
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, 256,
                    256, pixels, 0, 256); try { if (!grabber.grabPixels())
            randomMap = true; } catch (InterruptedException _ex) { }
            // Height is 255 minus the low byte, the blue channel, of each grabbed pixel.
            for (int k1 = 0; k1 < 65536; k1++) heightMap[k1] = (short)(255-(pixels[k1] & 0xff)); } } } 
            // Square by square from size 256 down to 2, sets the midpoint of the top edge, the
            // centre and the midpoint of the left edge from corner averages plus noise; the
            // coarser passes have already set every even-even point, so each cell gets a value,
            // and the wrap keeps the map tiling.
            if(randomMap) { heightMap[0] = 128; int i1; // random midpoint subdivision
            // Noise spans about plus or minus k2 / 2: at size 256 k2 is 2078, far beyond 0 to 255
            // so clampColor cuts it, and at size 2 it is 46, about plus or minus 23.
            for (i1 = 0x100; i1 > 1; i1 >>= 1) { int k2 = (i1 << 3) + 30; int l2 =
                    k2 >> 1; for (int i3 = 0; i3 < 256; i3 += i1) {
                    for (int j2 = 0; j2 < 256; j2 += i1) { int a = heightMap[(i3<<8)
                        +j2]; int b = heightMap[((i3+i1&0xff)<<8)+j2]; int c =
                        heightMap[(i3<<8)+(j2+i1&0xff)]; int d1 = heightMap[((i3+i1&0xff)<<8) +
                        (j2+i1&0xff)];  int j1 = i1 >> 1; short word1 = clampColor((a+c>>1)+((int)
                (Math.random()*10000D)%k2-l2)); 
                heightMap[((i3<<8)+(j2+j1&0xff))] = word1; 
				word1 = clampColor((a+b+c+d1>>2)+((int)(Math.random()*10000D)%k2-l2)); heightMap[((i3+j1&0xff)<<8)+(j2+j1&0xff)] = word1;
                word1 = clampColor((a+b>>1)+((int)(Math.random()*10000D)%k2-l2)); heightMap[((i3+j1&0xff)<<8)+j2] = word1; } } } }
            // three smoothing passes over the height map
            for (int pass = 0; pass < 3; pass++)
                for (int i = 0; i < 65536; i += 256)
                    for (int i1 = 0; i1 < 256; i1++)
                        heightMap[i+i1] = (short)(heightMap[(i+256&0xff00)+i1] + heightMap[i+(i1+1&0xff)] 
                            + heightMap[(i-256&0xff00)+i1] +
                            heightMap[i+(i1-1&0xff)] >> 2);
            // shade from the slope towards the next row and column
            for (int i = 0; i < 65536; i += 256)
                for (int i1 = 0; i1 < 256; i1++) {
                    // Slope against the next row and column times contrast around 128; for example
                    // a rise of 3 with contrast 10 gives 158, and contrast 0 gives a flat 128.
                    int shade = 128 + (heightMap[(i+256&0xff00)+(i1+1&0xff)] - heightMap[i+i1]) * contrast;
                    if (shade < 0) shade = 0;
                    if (shade > 255) shade = 255;
                    shadeMap[i+i1] = (short)shade;
                }
    }
    
	/**
	 * x1, y1 and x2, y2 are 16.16 fixed-point map points at the ends of one spoke, sampled once
	 * per buffer column; nearer spokes are drawn first and occlude later ones through columnTop.
	 */
	void drawSpoke(int x1, int y1, int x2, int y2, int height) {
        // walk the span across the screen, drawing each column's visible slice
        int dx = (x2 - x1) / bufWidth;
		int dy = (y2 - y1) / bufWidth;
        int count = bufWidth;
        short[] hmap = heightMap; short[] smap = shadeMap;
        byte[] indexedPixels = this.indexedPixels; 
		int j = bufHeight - 1;
        for (int i = 0; i < count; i++) {
            // tx is the whole map column and ty the whole row times 256, while ltx and lty are 255
            // minus the fraction's high byte, the bilinear weights.
            int tx = (x1 >> 16) & 0xff;
            int ltx = 0xff - ((x1 >> 8) & 0xff);
            int ty = (y1 >> 8) & 0xff00;
            int lty = 0xff - ((y1 >> 8) & 0xff);
            int tx1 = (tx + 1) & 0xff;
            int ty1 = (ty + 256) & 0xff00;
            // The weights sum to about 65536, so the shift leaves a 0 to 255 height; the shade
            // keeps that 65536 scale so it can be stepped in fine increments.
            int h = lty * (ltx * hmap[tx + ty] + (256 - ltx) * hmap[tx1 + ty])
                + (256 - lty) * (ltx * hmap[tx + ty1] + (256 - ltx) * hmap[tx1 + ty1]) >> 16;
            int shade = lty * (ltx * smap[tx + ty] + (256 - ltx) * smap[tx1 + ty])
                + (256 - lty) * (ltx * smap[tx + ty1] + (256 - ltx) * smap[tx1 + ty1]);
            // height is intensity * 256 / (d + 1); for example intensity 100 and d 99 give 256,
            // and h 128 lands 16 rows below horizon 25 at row 41.
            int top = (h * height >> 11) + horizon;
            int last = columnTop[i];
            // Only a row above the column's current top is visible; the rows from the old top up
            // to the new one are filled.
            if (top < last) {
                int pos = last * count + i;
                if (columnLast[i]==-1) columnLast[i] = shade;
                // The shade is stepped linearly from the previous spoke's value at the old top to
                // this spoke's value at the new one; a column with no earlier spoke starts at this
                // shade, so its step is 0.
                int diff = (shade - columnLast[i]) / (last - top);
                int lshade = columnLast[i];
                // Rows below the buffer are skipped, moving pos and the shade on by the same
                // number of rows so the gradient stays aligned.
                if (last > j) {
                    pos -= (last - j) * count;
                    lshade += (last - j) * diff;
                    last = j;
                }
                if (top < 0) top = 0;
                for (; top < last; last--) {
                    // Shifting by 18 maps the 0 to 255 * 65536 shade to palette index 0 to 63; a
                    // flat shade of 128 gives index 32.
                    indexedPixels[pos] = (byte)(lshade >> 18);
                    lshade += diff;
                    pos -= count;
                }
                columnTop[i] = top;
            }
            columnLast[i] = shade;
            x1 += dx; y1 += dy;
        }
    }
    
	/**
	 * Same column walk as drawSpoke, but writes ARGB values from paletteRgb into pixelsRgb.
	 */
	void drawSpokeColor(int x1, int y1, int x2, int y2, int scaledheight) {
        int dx = (x2 - x1) / bufWidth;
		int dy = (y2 - y1) / bufWidth;
        int count = bufWidth;
        short[] hmap = heightMap; short[] smap = shadeMap;
        int[] px = pixelsRgb; int[] prgb = paletteRgb;
		int j = bufHeight - 1;
        for (int i = 0; i < count; i++) {
            int tx = (x1 >> 16) & 255;
            int ltx = 255 - ((x1 >> 8) & 255);
            int ty = (y1 >> 8) & 0xff00;
            int lty = 255 - ((y1 >> 8) & 255);
            int tx1 = (tx + 1) & 255;
            int ty1 = (ty + 256) & 65280;
            int h = lty * (ltx * hmap[tx + ty] + (256 - ltx) * hmap[tx1 + ty])
                + (256 - lty) * (ltx * hmap[tx + ty1] + (256 - ltx) * hmap[tx1 + ty1]) >> 16;
            int shade = lty * (ltx * smap[tx + ty] + (256 - ltx) * smap[tx1 + ty])
                + (256 - lty) * (ltx * smap[tx + ty1] + (256 - ltx) * smap[tx1 + ty1]);
            int top = (h * scaledheight >> 11) + horizon;
            int last = columnTop[i];
            if (top < last) {
                int pos = last * count + i;
                if (columnLast[i]==-1) columnLast[i] = shade;
                int diff = (shade - columnLast[i]) / (last - top);
                int lshade = columnLast[i];
                if (last > j) {
                    pos -= (last - j) * count;
                    lshade += (last - j) * diff;
                    last = j;
                }
                if (top < 0) top = 0;
                for (; top < last; last--) {
                    px[pos] = prgb[lshade >> 18];
                    lshade += diff;
                    pos -= count;
                }
                columnTop[i] = top;
            }
            columnLast[i] = shade;
            x1 += dx; y1 += dy;
        }
    }

    /**
     * Restores the band between horizon and bufHeight / 1.5, resets the column state, then casts
     * spokes from near to far; an array error stops the thread.
     */
    final
    synchronized void renderRays(int x, int y, float dir) {   // render spokes front to back
        try { System.arraycopy(indexBuffer, 0, indexedPixels, bandStart, bandLength); }
        catch (ArrayIndexOutOfBoundsException | ArrayStoreException _ex) { stop(); }
        for (int i = 0; i < bufWidth; i++) { columnTop[i] = bufHeight; columnLast[i] = -1; }
        int depth = spokeCount + 100;
        // The distance step grows by 1 every 64 units: with spokeCount 0, d runs 0 to 63 in steps
        // of 1 and 64 to 98 in steps of 2, 82 spokes in all.
        for (int d = 0; d < depth; d += 1 + (d >> 6)) {
            // Each spoke joins the points at distance d at angles dir minus and plus pi / 4, so
            // the span widens with distance, and the height scale divides by d + 1 for
            // perspective.
            drawSpoke((int)(x + d * 65536 * Math.cos(dir - QUARTER_PI)),
                (int)(y + d * 65536 * Math.sin(dir - QUARTER_PI)),
                (int)(x + d * 65536 * Math.cos(dir + QUARTER_PI)),
                (int)(y + d * 65536 * Math.sin(dir + QUARTER_PI)), intensity * 256 / (d + 1));
        }
    }

   /**
    * True colour twin of renderRays using palettePixels and drawSpokeColor.
    */
   final synchronized void renderRaysColor(int x, int y, float dir) {
        try {
        System.arraycopy(palettePixels, 0, pixelsRgb, bandStart, bandLength); } catch
                (ArrayIndexOutOfBoundsException | ArrayStoreException _ex) { stop(); }
        for (int i = 0; i < bufWidth; i++) { columnTop[i] = bufHeight; columnLast[i] = -1; }
        int depth = spokeCount + 100;
        for (int d = 0; d < depth; d += 1 + (d >> 6)) {
            drawSpokeColor((int)(x + d * 65536 * Math.cos(dir - QUARTER_PI)),
                (int)(y + d * 65536 * Math.sin(dir - QUARTER_PI)),
                (int)(x + d * 65536 * Math.cos(dir + QUARTER_PI)),
                (int)(y + d * 65536 * Math.sin(dir + QUARTER_PI)), intensity * 256 / (d + 1));
        }
	}

   /**
    * Builds a 64-entry gradient in three runs of 16, 16 and 32 entries, then palcopy copies it
    * into the planes with the channel order paletteMode picks; byte casts wrap values above 127,
    * and the & 0xff reads restore them.
    */
   public final void dopalette(byte[] red, byte[] green, byte[] blue) {
        int cindex = 0;
        for (int x = 0; x < 16; x++) {         
            red[cindex] = 0; green[cindex] = (byte)(16 + x);
            blue[cindex++] = (byte)(32 + x * 4);}
            for(int x = 0; x < 16; x++) {
                red[cindex] = (byte)(x * 16);
                green[cindex] = (byte)(32 + x * 2);
				blue[cindex++] = (byte)(96 + x * 2);}
            for(int x = 0; x < 32; x++) {
                red[cindex] = -1; green[cindex] =
                (byte)(64 + x * 5);
                blue[cindex++] = (byte)(128 + x * 4); }
                
        switch (paletteMode) {
        case 1: palcopy(red, green, blue); break;
        case 2: palcopy(red, blue, green); break;
		case 3: palcopy(green, red, blue); break;
        case 4: palcopy(green, blue, red); break;
		case 5: palcopy(blue, red, green); break;
		case 6: palcopy(blue, green, red); break;
        case 7: palcopy(red, red, green); break;
		case 8: palcopy(red, red, blue); break;
		case 9: palcopy(red, green, red); break;
	    case 10: palcopy(red, green, green); break;
        case 11: palcopy(red, blue, red); break;
		case 12: palcopy(red, blue, blue); break;
        case 13: palcopy(green, green, red); break;
        case 14: palcopy(green, green, blue); break;
        case 15: palcopy(green, red, red); break;
		case 16: palcopy(green, red, green); break;
        case 17: palcopy(green, blue, green); break;
		case 18: palcopy(green, blue, blue); break;
        case 19: palcopy(blue, blue, red); break;
		case 20: palcopy(blue, blue, green); break;
        case 21: palcopy(blue, red, red); break;
        case 22: palcopy(blue, red, blue); break;
		case 23: palcopy(blue, green, green); break;
		case 24: palcopy(blue, green, blue); break;
        case 25: palcopy(red, red, red); break;
        case 26: palcopy(blue, blue, blue); break;
        case 27: palcopy(green, green, green); break;
		default: break; } }

        /**
         * Copies entries 0 to 63 of the given arrays into the red, green and blue planes in that
         * order.
         */
        public final void palcopy(byte[] red, byte[] green, byte[] blue) // populate palette
        {
        int cindex = 0; int index = 0;  for (index=0; index < 64; index++) { redPlane [cindex] = red[cindex];
            greenPlane[cindex] = green[cindex];
            bluePlane[cindex] = blue[cindex];
            cindex++; }
        }

        /**
         * Sets up the scroller from parameters: a text resource, a mode 0 to 3, font, colours and
         * motion values; it stays off when the resource is missing, refused or fails to load.
         */
        public void scrollinitial() {
        String s3 = null;
        scrollEnabled = false; s3 = getParameter(decodeString(""));
        String s = s3;
        if(s != null) {
        if (!s.equalsIgnoreCase(decodeString(""))) {
        s = getParameter(decodeString(""));
        if (s==null) s = decodeString("");
        // A mode value that matches none of the choices keeps the current scrollMode.
        if (s.equals(decodeString(""))) {
            scrollMode = 0;
        } else if (s.equals(decodeString(""))) {
            scrollMode = 1;
        } else if (s.equals(decodeString(""))) {
            scrollMode = 2;
        } else if (s.equals(decodeString(""))) {
            scrollMode = 3;
        }
    if(scrollMode==0) { GetTheString(s3, 0); if (scrollText != null) scrollEnabled = true; }
    else { GetTheString(s3,1); if(lines != null) scrollEnabled = true; }
        }  }
        if(scrollEnabled) {
        String s2 = getParameter(decodeString(""));
        if (s2==null) s2 = "0"; scrollSpeed = Integer.valueOf(s2);
            String s1 = getParameter(decodeString(""));
        if (s1 == null) s1 = decodeString("");
        int scrollStyle = Font.PLAIN;
            if (decodeString("").equalsIgnoreCase(getParameter(decodeString("")))) 
                scrollStyle += Font.BOLD;
                s=getParameter(decodeString(""));
        if(s == null) { s = decodeString(""); }
        if (s.equalsIgnoreCase(decodeString("")))
        scrollStyle += Font.ITALIC;
            s2=getParameter(decodeString(""));
        if (s2 == null) s2 = decodeString("");
        int scrollSize = Integer.valueOf(s2);
            scrollFont = new Font(s1, scrollStyle, scrollSize);
            s2=getParameter(decodeString(""));
        if (s2 != null && s2.equalsIgnoreCase(decodeString("")))
        shadowEnabled = true;
        else shadowEnabled = false;
            textColor = new Color(colorValue(getParameter(decodeString(""))),
            colorValue(getParameter(decodeString(""))),
            colorValue(getParameter(decodeString(""))));
            shadowColor = new Color(colorValue(getParameter(decodeString(""))),
            colorValue(getParameter(decodeString(""))),
            colorValue(getParameter(decodeString(""))));
        areaWidth = size().width; areaHeight = size().height;
        if(scrollMode==0) { s = "";  s2 = getParameter(decodeString(""));
        s=s2; if (s2 == null) { s2 = "0"; s = s2; }
            baseY = Integer.valueOf(s2);
        if  (baseY < 0) baseY = 0;
         s = "";
        s2 = getParameter(decodeString("")); s=s2;
        if (s2 == null) { s2 = "0"; s = s2; }
            tiltAmount = Integer.valueOf(s2);
        s = "";
        s2 = getParameter(decodeString("")); s=s2;
        if (s2 == null) { s2 = "0"; s = s2; }
            tiltStep = Integer.valueOf(s2);
        s = "";
        s2 = getParameter(decodeString("")); s=s2;
        if (s2 == null) { s2 = "0"; s = s2; }
        waveAmplitude = Integer.valueOf(s2);
        s = "";
        s2 = getParameter(decodeString("")); s=s2;
        if (s2 == null) { s2 = "0"; s = s2; }
        waveSpeed = Integer.valueOf(s2);
        s = "";
        s2 = getParameter(decodeString("")); s=s2;
        if (s2 == null) { s2 = "0"; s = s2; }
        waveFrequency = Integer.valueOf(s2);
        FontMetrics fontmetrics = getGraphics().getFontMetrics(scrollFont);
        textWidth = fontmetrics.stringWidth(scrollText);
        lineHeight = fontmetrics.getHeight();
        descent = fontmetrics.getMaxDescent();
        scrollX = areaWidth;
            // Keeps the baseline between lineHeight - descent and areaHeight - descent so the text
            // stays inside the applet.
            if(baseY < lineHeight - descent)
        baseY = lineHeight - descent;
        else if (baseY > areaHeight - descent) baseY = areaHeight - descent;
             // 360 extra entries keep waveIndex + column inside the tables, since waveIndex starts
             // at 360 and then stays in 0 to 359; waveClipYs is the upward offset from the scratch
             // strip below viewHeight back to each wave row.
             if(waveAmplitude != 0) { waveYs = new int[areaWidth + 360];
            waveClipYs = new int[areaWidth + 360];
            for (int k = 0; k < areaWidth + 360; k++) {
                waveYs[k] = (int)(waveAmplitude * 
                Math.sin((double)waveFrequency * k * Math.PI / 180D)) - 
				lineHeight - descent + baseY;
                waveClipYs[k] = waveYs[k] - viewHeight; }
            waveIndex = 360; clipHeight = lineHeight + descent + 1;  
            clipHeightMinus = clipHeight - 1;
            } } else { 
            if(scrollMode==1) { s2 = ""; s2=getParameter(decodeString(""));
            s=s2; if (s2 == null) { s2 = decodeString(""); s = s2; }
            int spacing = Integer.valueOf(s2);
            FontMetrics fontmetrics1 = getGraphics().getFontMetrics(scrollFont);
            // Line pitch is the font height plus a spacing parameter, and lineX centres each line;
            // vertOffset starts one pitch back, so the first line begins below the bottom edge.
            lineSpacing = fontmetrics1.getHeight() + spacing;
            lineX = new int[lines.length]; loopIndex = 0;
                 while(loopIndex < lines.length) { lineX[loopIndex] = (areaWidth - fontmetrics1
                    .stringWidth(lines[loopIndex])) / 2; loopIndex++; } vertOffset = -lineSpacing; }
                    else if(scrollMode>=2) { s2 = "";
        s2=getParameter(decodeString("")); s=s2;
            if (s2==null) { s2 = "0"; s = s2; }
            zoomMinSize = Integer.valueOf(s2);
            s2 = "";
            s2=getParameter(decodeString("")); s=s2;
            if (s2 == null) { s2 = decodeString(""); s = s2; }
            zoomMaxSize = Integer.valueOf(s2);
            // One font per point size from zoomMinSize to zoomMaxSize - 1; mode 3 starts at the
            // largest and shrinks, the others start at the smallest and grow.
            fontSteps = zoomMaxSize - zoomMinSize;
            scrollFont = null;
            zoomFonts = new Font[fontSteps];
            int k = zoomMinSize; for(loopIndex=0; loopIndex<fontSteps; loopIndex++) { 
				zoomFonts[loopIndex] = new Font(s1,scrollStyle, k++); }
             centerX = areaWidth / 2.0F; centerY = areaHeight / 2.0F;
        if (scrollMode==3)
            zoomFontIndex = fontSteps - 1;
            else zoomFontIndex = 0;
            } } }
        }
            /**
             * Mode 0 scrolls sideways, 1 upward, and any other mode zooms.
             */
            public void scrolltext(Graphics pG) {  // scrollers
            switch (scrollMode) {
        case 0: horizscroll(pG); break;
        case 1: vertscroll(pG); break;
        default: zoomscroll(pG); break;        }
    }
        public void vertscroll(Graphics pg) {
            pg.setFont(scrollFont);
            // Line i sits at areaHeight - vertOffset + i * lineSpacing; the offset resets once it
            // passes areaHeight plus all lines' pitch, for example 200 + 3 * 20 = 260.
            vertOffset += scrollSpeed;
            int totalHeight = areaHeight + lines.length * lineSpacing;
            if(vertOffset > totalHeight)
            vertOffset = -lineSpacing;  int j1; 
        if  (shadowEnabled) { for(int i=0; i<lines.length; i++) {
            String s = lines[i]; j1 = lineX[i]; int k = areaHeight -
            vertOffset + i * lineSpacing;
                pg.setColor(shadowColor); 
                pg.drawString(s, j1 + 1, k + 1);
                pg.setColor(textColor); 
                pg.drawString(s, j1, k); } return; }
            pg.setColor(textColor); int j=0;
            while(j < lines.length) { pg.drawString(lines[j], lineX[j], areaHeight -
            vertOffset + j * lineSpacing); j++; } }
            /**
             * Draws the current line centred in the current size, then moves to the next size by
             * scrollSpeed; running past the last size restarts the size and moves to the next
             * line, wrapping to the first.
             */
            public void zoomscroll(Graphics pg) {
            String s = lines[zoomLineIndex];
            pg.setFont(zoomFonts[zoomFontIndex]);
            FontMetrics fontmetrics = pg.getFontMetrics(zoomFonts[zoomFontIndex]);
            int i = fontmetrics.stringWidth(s);
            int j = (int)( centerX - i / 2.0F);
            int k = (int)(centerY + fontmetrics.getHeight() / 4F);
        if(!shadowEnabled) { pg.setColor(textColor); pg.drawString(s, j, k);}
            else { pg.setColor(shadowColor); int i1 = j+1; int j1 = k+1;
            pg.drawString(s, i1, j1); pg.setColor(textColor);
            pg.drawString(s, j, k); } if(scrollMode == 3)
            { zoomFontIndex -= scrollSpeed; if(zoomFontIndex <= 1)
                { zoomFontIndex = fontSteps - 1; zoomLineIndex++; 
                    if(zoomLineIndex >= lines.length) zoomLineIndex = 0; } } else
                { zoomFontIndex += scrollSpeed; if(zoomFontIndex >= fontSteps) 
                    { zoomFontIndex = 0; zoomLineIndex++; if(zoomLineIndex >= lines.length) zoomLineIndex 
                        = 0; } } }
        /**
         * Draws the text at scrollX, moving left by scrollSpeed and restarting at the right edge
         * once it is fully off.
         */
        public void horizscroll(Graphics pg) { pg.setFont(scrollFont);
         if(tiltAmount==0) {  curBaseY = baseY;  }
           else { tiltPhase += tiltStep;  
            // The baseline rises by the absolute sine of tiltPhase / 90 * pi times tiltAmount, one
            // bounce every 90 units of phase.
            int i = (int)Math.abs(tiltAmount * Math.sin((tiltPhase / 90D) * 
            Math.PI));   curBaseY = baseY - i; }  int x, y; 
         if (waveAmplitude == 0) {
                 if (shadowEnabled) { pg.setColor(shadowColor);  x = 1; 
                x += scrollX; y = curBaseY+1;  pg.drawString(scrollText, x, y); }
                pg.setColor(textColor); pg.drawString(scrollText, scrollX, curBaseY);
                    } else {
                // Copies the background strip under each column's wave position into the scratch
                // rows at viewHeight.
                for(int a = 0; a < areaWidth;a++) {
                int a4 = waveYs[waveIndex + a]; x=a;  pg.copyArea(x, a4, 1, clipHeight, 0,
                 viewHeight - a4); }
                if(shadowEnabled) { x=scrollX+1; y=viewHeight+lineHeight+1;
                pg.setColor(shadowColor); pg.drawString(scrollText, x, y); }
                    pg.setColor(textColor);
                // The text is drawn into the scratch strip over the saved background, then each
                // one-pixel column is copied back up by waveClipYs to its wave row.
                x = scrollX; y=viewHeight+lineHeight; pg.drawString(scrollText, x,y);
                 for(int a = 0; a < areaWidth; a++) { x = a;  y = waveClipYs[waveIndex +
                a]; pg.copyArea(x, viewHeight, 1, clipHeightMinus, 0, y); }
                    // Shifting the table start by waveSpeed each frame makes the wave travel
                    // across the text.
                    waveIndex -= waveSpeed; if(waveIndex < 0) waveIndex += 360;
                }
         scrollX -= scrollSpeed; if(scrollX < -textWidth) scrollX = areaWidth;
        		}

	/**
	 * Retries the loader once if the first call fails with NoSuchMethodError.
	 */
	public void GetTheString(String pName, int pType) {
        try { GetTheString1(pName,pType); }
        catch (NoSuchMethodError _ex) { GetTheString1(pName,pType); }
    }
	
        /**
         * Reads the whole resource in 512-byte chunks; type 0 stores it as scrollText and any
         * other type splits it into lines. On an IO error it returns and leaves the fields
         * unchanged.
         */
        public void GetTheString1(String pName, int pType) {
        int index = 0;
        try { URL url = new URL(getDocumentBase(), pName); try { DataInputStream instream = new DataInputStream
        (url.openStream()); if(instream != null) {
           ByteArrayOutputStream outstream = new ByteArrayOutputStream(1024);
        byte abyte0[] = new byte[512];
        try { int done = 0;
                    while(done == 0) { 
                    int b = instream.read(abyte0, 0, 512);
                    if(b == -1) done = 1; else { outstream.write(abyte0, 0, b);
        outstream.flush();  index += b;        } }
        abyte0 = outstream.toByteArray();
        outstream.close();
        instream.close(); System.gc();
        if(pType==0) {
            // CR and LF become spaces so the horizontal scroller shows one line, decoded with the
            // platform's default charset.
            for (int j1 = 0; j1 < index; j1++) if(abyte0[j1]==13 || 
                abyte0[j1]==10) abyte0[j1] = 32;
            try { scrollText = new String(abyte0); } catch(NoSuchMethodError _ex) { scrollText = 
                    new String(abyte0, 0); }
            return; }
        // Line count is LF count + 1, plus 1 when the data does not end in LF, minus 1: "a\nb" and
        // "a\nb\n" both give 2 lines, and empty data gives none.
        int i = 1; for(int k = 0; k < index; k++) if(abyte0[k]==10) i++;
        if(index > 0 && abyte0[index - 1] != 10) i++; // a last line without a newline
        lines = new String[i - 1]; int ai[] = new int[i + 1]; 
        int ai1[] = new int[i + 1]; ai[0] = 0; int index1 = 0;  byte byte0 = 0; byte byte1 = 0;
       // ai holds each line's start offset and ai1 its length without the LF, and without a CR
       // before it; "ab\r\ncd" gives starts 0 and 4 and lengths 2 and 2.
       for(int k = 0; k < index; k++) {byte1 = abyte0[k]; if(byte1==10) {ai[index1 + 1] = k + 1;
       if(byte0==13) ai1[index1] = k-ai[index1] - 1; else ai1[index1] = k-ai[index1];
         index1++; }
            byte0 = byte1; }
       ai1[index1] = index - ai[index1]; try {
       for(int j2 = 0; j2 < i - 1; j2++) try {
       lines[j2] = new String(abyte0, ai[j2], ai1[j2]);  }
       catch (NoSuchMethodError _ex) { lines[j2] = new String(abyte0, 0, ai[j2], ai1[j2]); }      }
          catch (StringIndexOutOfBoundsException _ex) { lines = null; } }
                    catch (IOException _ex) { instream.close(); return; } } }
                catch (IOException _ex) { return; } } catch (MalformedURLException _ex) { }
            }

    /**
     * Shows the statusMessage parameter while the pointer is over the applet.
     */
    public final boolean mouseEnter(Event event, int i, 
                int j) {
        showStatus(statusMessage);
        return true;
    }
    public final boolean mouseExit(Event event, int i, 
                int j) {
        showStatus("");
        return true; }
    /**
     * Off the allowed hosts a click shows loaderWindow at 100, 100; otherwise it calls
     * loaderWindow.dck and opens linkUrl, in a named target if the new-window parameter matched;
     * either way speed and spin go back to their start values.
     */
    public final boolean mouseDown(Event event, int i, 
    	int j) {
        if (isLocal == false) {
        loaderWindow.show(); try { loaderWindow.move(100, 100); }
            catch (Exception _ex) { } loaderWindow.toFront(); 
            loaderWindow.requestFocus(); }
        else if(linkUrl != null) { try { loaderWindow.dck(); 
        if(linkInNewWindow) getAppletContext().showDocument(linkUrl,
        getParameter(decodeString(""))); else getAppletContext().showDocument(linkUrl);
        } catch (Exception error) { } }
        dragFrames = 0; speed = 22000 * 2;
            spin = 0.01F; return true; }
                /**
                 * Moving left lowers spin and moving right raises it by 0.005 rad per frame;
                 * moving down lowers speed by dragStep and up raises it, with no bound, so speed
                 * can turn negative and fly backward.
                 */
                public final synchronized boolean mouseMove(Event evt,
                int i, int j) {
            if(i < lastMouseX) spin -= 0.005D;
            else spin += 0.005D;
            if(j > lastMouseY) speed -= dragStep;
            else if(j < lastMouseY) speed += dragStep;
            lastMouseX = i; lastMouseY = j; return true; }
			/**
			 * XORs each character with one of five key values picked by its position modulo 5, so
			 * running the output through again gives back the input.
			 */
			private static String decodeString(String pEncodedString) {
        char[] lEncodedCharArray = pEncodedString.toCharArray();
        char lKey;

        for(int i = 0, n = lEncodedCharArray.length; i < n; i++) {
            switch(i % 5) {
                case 0: {lKey = 72; break;}
                case 1: {lKey = 120; break;}
                case 2: {lKey = 122; break;}
                case 3: {lKey = 60; break;}
                default: {lKey = 123; break;}
            }
            lEncodedCharArray[i] = (char)(lEncodedCharArray[i] ^ lKey);
        }

        return new String(lEncodedCharArray);
    }    
}
