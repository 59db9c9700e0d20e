package unnamed;

import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.EmulatorTestsHelper;
import device.SerialDeviceStub;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts, once per JVM, the remote devices of stubs/ on BlueCove's in-process emulator and the app
 * in MicroEmulator, as its Headless launcher does, and waits until the app's first scan has listed
 * the three services, so that later scans find the devices cached.
 */
final class Emulators {
    private static List list;
    
    static synchronized List start() throws Exception {
        if (list == null) {
            System.setProperty("java.awt.headless", "true");
            System.setProperty("bluecove.stack", "emulator");
            System.setProperty("bluecove.emu.rmiRegistryPort", "0");
            SerialDeviceStub.main(new String[] { "Alpha", "Beta:2" });
            // The app and the tests share one local device; threads started from here inherit it.
            EmulatorTestsHelper.useThreadLocalEmulator();
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.AppMidlet" });
            // startApp runs on the emulator's thread, and the list fills when the scan ends.
            final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            for (int i = 0; i < 300 && !(display.getCurrent() instanceof List && ((List) display.getCurrent()).size() >= 3); ++i) {
                Thread.sleep(100);
            }
            assertTrue("the app shows " + display.getCurrent(), display.getCurrent() instanceof List);
            list = (List) display.getCurrent();
        }
        return list;
    }
}
