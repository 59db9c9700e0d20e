/*
 * Stand-in for the remote serial devices (hardware, not rebuilt here). It hosts BlueCove's
 * emulator server, creates one emulated device per argument ("Name", or "Name:2" for a device
 * with two services), opens SPP services on each and echoes back what each connection receives.
 * The server's port is the setting bluecove.emu.rmiRegistryPort (8090 by default); 0 uses the
 * server already running in this JVM, as the tests do.
 */
package device;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.rmi.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class SerialDeviceStub {
    public static void main(final String[] args) throws Exception {
        // The server's JVM reads the friendly names and the inquiry time once, from this file.
        final Properties properties = new Properties();
        properties.setProperty("deviceInquiryDuration", "1");
        properties.setProperty("deviceInquiryRandomDelay", "false");
        for (int i = 0; i < args.length; ++i) {
            // A device's address is the first address 0B1000000000 plus its bluecove.deviceID.
            properties.setProperty(String.format("%012X", 0x0B1000000000L + i + 1) + ".deviceName", args[i].split(":")[0]);
        }
        final File file = File.createTempFile("bluecove.emulator", ".properties");
        file.deleteOnExit();
        final OutputStream out = new FileOutputStream(file);
        properties.store(out, null);
        out.close();
        System.setProperty("bluecove.emulator.properties", file.getPath());
        final String port = System.getProperty("bluecove.emu.rmiRegistryPort", "8090");
        if (!"0".equals(port)) {
            Server.start(port);
        }
        for (int i = 0; i < args.length; ++i) {
            startDevice(i + 1, args[i].indexOf(':') < 0 ? 1 : Integer.parseInt(args[i].split(":")[1])).join();
        }
    }
    
    private static Thread startDevice(final int id, final int services) {
        // Each device is a thread-local stack of its own, made on a thread of its own.
        final Thread thread = new Thread() {
            public void run() {
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator(String.valueOf(id), null);
                    LocalDevice.getLocalDevice();
                    final Object stack = BlueCoveImpl.getThreadBluetoothStackID();
                    for (int k = 0; k < services; ++k) {
                        accept(stack, (StreamConnectionNotifier) Connector.open("btspp://localhost:1101;name=Serial" + (k + 1)));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
        return thread;
    }
    
    private static void accept(final Object stack, final StreamConnectionNotifier notifier) {
        new Thread() {
            public void run() {
                BlueCoveImpl.setThreadBluetoothStackID(stack);
                try {
                    while (true) {
                        echo(notifier.acceptAndOpen());
                    }
                }
                catch (Exception ex) {
                    // The emulator has shut down.
                }
            }
        }.start();
    }
    
    private static void echo(final StreamConnection connection) {
        new Thread() {
            public void run() {
                try {
                    final InputStream in = connection.openInputStream();
                    final OutputStream out = connection.openOutputStream();
                    final byte[] buffer = new byte[256];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                    connection.close();
                }
                catch (Exception ex) {
                    // The other side closed the connection.
                }
            }
        }.start();
    }
}
