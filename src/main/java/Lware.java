/*
 * A small frame holding one centred label that dr fills in for any mode but 0; the window is only
 * ever hidden, on close or on dck, never disposed, so one instance can be shown again.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// the window that a click opens on a copy that runs on a host it is not registered for
public class Lware extends Frame
{
    Label line = new Label();

    public Lware(Applet a, String title) {
        super(title);
        add("Center", line); resize(300, 100);
    }

    public boolean handleEvent(Event evt) {
        if(evt.id == Event.WINDOW_DESTROY) { hide(); return true; }
        return super.handleEvent(evt);
    }

    // mode 0: the host that a registration entry is for; no entry names one
    // mode 1: the window's line
    public String dr(String s, int mode, boolean local) {
        if(mode == 0) return null;
        line.setText(s); return s;
    }

    public void dck() { hide(); }
}
