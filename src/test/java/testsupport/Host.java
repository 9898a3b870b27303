/*
 * Brings MicroEmulator up inside the JVM with no window and starts MIDlets as the emulator does.
 * setUp builds an EmulatorContext with a headless display component, J2SE display, input and
 * fonts, and resources read from the test class path. It initialises the emulator once, with
 * record stores in memory. start installs a thread MIDlet context only while the MIDlet is
 * constructed, then calls startApp. startAfresh deletes a named store first, and current polls for
 * the first displayable.
 */
package testsupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets MicroEmulator up once per JVM without a window, and starts MIDlets as the emulator does. */
public final class Host {

    /**
     * Set once setUp has finished; setUp is synchronized, so concurrent callers still initialise
     * only once.
     */
    private static boolean ready;

    private Host() {
    }

    public static synchronized void setUp() {
        if (ready) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            // NoUiDisplayComponent lets the emulator run without a window.
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream resolves a name without a leading slash relative to
                // this class's package, so one is added to read from the class path root.
                return Host.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                // Platform requests are refused.
                return false;
            }
        };
        // --rms memory keeps record stores in memory for the life of the JVM, which is why callers
        // delete any store they need empty.
        new Common(ctx).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        ready = true;
    }

    /** Creates the MIDlet the way the emulator does and calls its startApp. */
    public static MIDletAccess start(Class midletClass) throws Exception {
        setUp();
        // Installed for this thread only while the MIDlet is constructed, then cleared.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet m = (MIDlet) midletClass.newInstance();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletAccess ma = MIDletBridge.getMIDletAccess(m);
        ma.startApp();
        return ma;
    }

    /** Deletes the record store, if there is one, then starts the MIDlet as start does. */
    public static MIDletAccess startAfresh(Class midletClass, String store) throws Exception {
        setUp();
        try {
            // Deleting a store that does not exist throws; that case is ignored.
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
            // not there yet
        }
        return start(midletClass);
    }

    /** Waits up to two seconds for the display to show something, since setCurrent is asynchronous. */
    public static Displayable current(MIDletAccess ma) throws InterruptedException {
        // 200 polls 10 ms apart, about two seconds; null comes back if nothing is shown by then.
        for (int i = 0; i < 200; i++) {
            Displayable d = ma.getDisplayAccess().getCurrent();
            if (d != null) {
                return d;
            }
            Thread.sleep(10);
        }
        return ma.getDisplayAccess().getCurrent();
    }
}
