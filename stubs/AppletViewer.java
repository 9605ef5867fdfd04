// Stand-in host: a plain replacement for the browser or appletviewer that hosts an applet.
// No real one runs here (the JDK has had no appletviewer since 11). Given an HTML page it
// shows the <applet> in a Frame, hands it the page's <param>s, document base, status line
// (printed to standard output) and link navigation (printed to standard output).
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext
{
    URL page;
    Map<String, String> params = new HashMap<>();

    public static void main(String[] args) throws Exception { open(args[0]); }

    static String attr(String tag, String name) {
        Matcher m = Pattern.compile(name + "\\s*=\\s*\"?([^\"\\s>]*)", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    // opens the page's applet in a window and calls init() and start() as a browser does
    public static Applet open(String path) throws Exception {
        AppletViewer v = new AppletViewer();
        File file = new File(path);
        v.page = file.toURI().toURL();
        String html = new String(Files.readAllBytes(file.toPath()));
        Matcher m = Pattern.compile("<applet([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        m.find();
        String tag = m.group(1), code = attr(tag, "code").replaceFirst("\\.class$", "");
        Matcher p = Pattern.compile("<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE).matcher(html);
        while (p.find()) v.params.put(p.group(1), p.group(2));
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(v);
        applet.setPreferredSize(new Dimension(Integer.parseInt(attr(tag, "width")),
            Integer.parseInt(attr(tag, "height"))));
        Frame frame = new Frame(code);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { applet.stop(); applet.destroy(); System.exit(0); }
        });
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    /**
     * Always true in this stub; in a browser an applet is active only between start and stop.
     */
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() {
        try { return new URL(page, "."); } catch (Exception e) { return null; }
    }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    /**
     * Gives null here, where an AppletContext returns an enumeration that includes the calling
     * applet.
     */
    public Enumeration<Applet> getApplets() { return null; }
    /**
     * Only prints the URL here; a browser shows the page at that URL.
     */
    public void showDocument(URL url) { System.out.println(url); }
    public void showDocument(URL url, String target) { System.out.println(url + " " + target); }
    public void showStatus(String status) { System.out.println(status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
