package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        final MenuScreen menu = Handset.start();
        menu.keyPressed(50);
        // The repaint after the exit waits on the torn-down dispatcher, so the key is pressed
        // on a thread of its own.
        Thread press = new Thread() {
            public void run() {
                menu.keyPressed(53);
            }
        };
        press.setDaemon(true);
        press.start();
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == Handset.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(Handset.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
