package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.bluetooth.BlueCoveImpl;
import com.jpark.jamse.Event;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public final class BluetoothScannerTest {
    private static final String ALL_KEYS = "6 [Alpha, Beta[1], Beta[2]]";
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private BluetoothScanner scanner;
    
    @Before
    public void setUp() throws Exception {
        Emulators.start();
        // Each event is taken down as it arrives: its code, then the keys found so far or its message.
        this.scanner = new BluetoothScanner(new EventListener() {
            public void receiveEvent(final Object source, final Event event) {
                events.add(event.code + " " + (event.code == 6 ? new TreeSet<Object>(scanner.serviceUrls.keySet()).toString() : event.message));
            }
        });
    }
    
    private String nextEvent() throws InterruptedException {
        return this.events.poll(20, TimeUnit.SECONDS);
    }
    
    @Test
    public void fullScanKeysEveryServiceByName() throws Exception {
        this.scanner.startScan(false);
        assertEquals(ALL_KEYS, nextEvent());
        assertTrue(((String) this.scanner.serviceUrls.get("Alpha")).startsWith("btspp://0B1000000001:"));
        assertNotEquals(this.scanner.serviceUrls.get("Beta[1]"), this.scanner.serviceUrls.get("Beta[2]"));
        // The devices are cached now, so each is searched twice: the keys stay the same.
        this.scanner.startScan(false);
        assertEquals(ALL_KEYS, nextEvent());
    }
    
    @Test
    public void cachedScanSkipsTheInquiry() throws Exception {
        // The app's first scan has cached the devices; an inquiry alone would take a second.
        final long start = System.currentTimeMillis();
        this.scanner.startScan(true);
        assertEquals(ALL_KEYS, nextEvent());
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
    
    @Test
    public void cancelEndsTheInquiryOrTheServiceSearches() throws Exception {
        final long start = System.currentTimeMillis();
        this.scanner.startScan(false);
        this.scanner.cancelScan();
        assertEquals(ALL_KEYS, nextEvent());
        assertTrue(System.currentTimeMillis() - start < 1000);
        // A cached scan has no inquiry: its service searches stop, and the scan ends short.
        this.scanner.startScan(true);
        this.scanner.cancelScan();
        final String event = nextEvent();
        assertTrue(event, event.startsWith("6 ") && !event.equals(ALL_KEYS));
    }
    
    @Test
    public void errorDuringScanReachesListener() throws Exception {
        // A thread with no Bluetooth stack finds the local device unavailable, as a phone does
        // with Bluetooth off.
        final Thread thread = new Thread() {
            public void run() {
                BlueCoveImpl.releaseThreadBluetoothStack();
                scanner.inquiryCompleted(0);
            }
        };
        thread.start();
        assertEquals("7 No BluetoothStack or Adapter for current thread", nextEvent());
    }
    
    @Test
    public void connectSendsAndReadsTheEchoThenDisconnects() throws Exception {
        this.scanner.startScan(true);
        assertEquals(ALL_KEYS, nextEvent());
        this.scanner.connect("Beta[2]");
        assertEquals("ping", read(this.scanner.send("ping".getBytes())));
        assertEquals("AT+X", read(this.scanner.sendWithPayload("AT".getBytes(), "+X".getBytes())));
        this.scanner.disconnect();
        try {
            this.scanner.send("ping".getBytes());
            fail("sent after disconnect");
        }
        catch (IOException expected) {
        }
    }
    
    private static String read(final DataInputStream input) throws IOException {
        final byte[] reply = new byte[input.available()];
        input.readFully(reply);
        return new String(reply);
    }
}
