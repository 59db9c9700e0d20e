/*
 * Finds nearby Bluetooth devices, searches each one in turn for services matching one UUID, and
 * keeps the connection URLs it finds, keyed by device friendly name; it then opens a stream
 * connection to a chosen URL and exchanges bytes over it. startScan fills the device list from the
 * cache and, unless told otherwise, from an inquiry. inquiryCompleted then starts a chain: each
 * serviceSearchCompleted callback calls searchNextDevice for the next device, until the list runs
 * out and the listener gets a completion event. servicesDiscovered gathers URLs into
 * pendingServices, and searchNextDevice moves them into serviceUrls. connect must run before send
 * or sendWithPayload, which write to the streams it opens and return the stream it opens for
 * reading.
 */
package unnamed;

import com.jpark.jamse.Event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothScanner implements DiscoveryListener {
    /**
     * The single UUID every service search must match, built once in the static block.
     */
    private static final UUID[] serviceUuids;
    /**
     * Attribute IDs requested with each service record on every search.
     */
    private static final int[] attributeIds;
    private EventListener listener;
    /**
     * Devices to search, in order: cached ones first, then those found by inquiry. nextDeviceIndex
     * points at the next one.
     */
    private Vector devices;
    /**
     * Maps a plain name or a "Name[n]" key to a connection URL. Within this class it is filled
     * only by searchNextDevice, and it is public so callers can list the keys.
     */
    public Hashtable serviceUrls;
    private int nextDeviceIndex;
    private StreamConnection connection;
    private DataOutputStream output;
    private DataInputStream input;
    private DiscoveryAgent agent;
    /**
     * Maps a friendly name to a Vector of distinct URLs gathered since the last move into
     * serviceUrls.
     */
    private Hashtable pendingServices;
    /**
     * ID of the latest service search, kept so cancelScan can cancel it.
     */
    private int searchTransId;
    
    static {
        serviceUuids = new UUID[] { new UUID("1101", true) };
        attributeIds = new int[] { 256 };
    }
    
    public BluetoothScanner(final EventListener listener) {
        this.listener = listener;
        this.devices = new Vector();
        this.serviceUrls = new Hashtable();
        this.pendingServices = new Hashtable();
    }
    
    /**
     * Clears every result of an earlier scan, so serviceUrls stays empty until the first service
     * search ends. With cachedOnly true no inquiry runs, and the search chain starts at once on
     * the calling thread.
     */
    public final void startScan(final boolean cachedOnly) throws BluetoothStateException {
        this.devices.removeAllElements();
        this.serviceUrls.clear();
        this.pendingServices.clear();
        final DiscoveryAgent discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        this.agent = discoveryAgent;
        final RemoteDevice[] retrieveDevices = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);
        // retrieveDevices returns null when the cache holds no devices, hence the null check.
        for (int i = 0; retrieveDevices != null && i < retrieveDevices.length; ++i) {
            this.devices.addElement(retrieveDevices[i]);
        }
        if (cachedOnly) {
            this.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
            return;
        }
        // Returns at once. deviceDiscovered adds each device found, and the stack's
        // inquiryCompleted callback then starts the service searches.
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
    }
    
    public final void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
        this.devices.addElement(remoteDevice);
    }
    
    /**
     * Runs for each batch of records from the current search. Names are read without asking the
     * remote device again (false), and a URL already held for that name is skipped.
     */
    public final void servicesDiscovered(final int n, final ServiceRecord[] array) {
        for (int i = 0; i < array.length; ++i) {
            try {
                final String friendlyName = array[i].getHostDevice().getFriendlyName(false);
                if (this.pendingServices.get(friendlyName) == null) {
                    this.pendingServices.put(friendlyName, new Vector());
                }
                final Vector vector = (Vector) this.pendingServices.get(friendlyName);
                // Requests no authentication or encryption, and false means the link does not have
                // to be master.
                final String connectionURL = array[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                if (!vector.contains(connectionURL)) {
                    vector.addElement(connectionURL);
                    this.pendingServices.put(friendlyName, vector);
                }
            }
            catch (IOException ex) {
                // A failed name lookup skips only that record; the listener gets the message and
                // the loop goes on.
                this.listener.receiveEvent(null, new Event(this, 2, 7, ex.getMessage()));
            }
        }
    }
    
    /**
     * Whatever the result code, the next device is searched, so a failed or empty search doesn't
     * stop the chain.
     */
    public final void serviceSearchCompleted(final int n, final int n2) {
        this.searchNextDevice();
    }
    
    /**
     * Resets the index so the chain starts at the first device in the list. The stack calls this
     * after an inquiry, and startScan calls it directly for a cached-only scan.
     */
    public final void inquiryCompleted(final int n) {
        this.nextDeviceIndex = 0;
        this.searchNextDevice();
    }
    
    private void searchNextDevice() {
        // Pending URLs move into serviceUrls before every step, so the completion event finds them
        // there. A name with several URLs gets keys
        // "Name[1]", "Name[2]" and so on; a single URL is stored under the plain name. A later
        // device with the same name overwrites earlier keys.
        final Enumeration keys = this.pendingServices.keys();
        while (keys.hasMoreElements()) {
            final String name = (String) keys.nextElement();
            final Vector vector = (Vector) this.pendingServices.get(name);
            if (vector.size() > 1) {
                for (int i = 0; i < vector.size(); ++i) {
                    this.serviceUrls.put(name + "[" + (i + 1) + "]", vector.elementAt(i));
                }
            }
            else {
                this.serviceUrls.put(name, vector.elementAt(0));
            }
        }
        // Cleared so the next step doesn't store the same URLs again.
        this.pendingServices.clear();
        try {
            this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // The index advances before the search runs, so the callback for this search moves on
            // to the following device.
            if (this.nextDeviceIndex < this.devices.size()) {
                this.searchTransId = this.agent.searchServices(BluetoothScanner.attributeIds, BluetoothScanner.serviceUuids, (RemoteDevice) this.devices.elementAt(this.nextDeviceIndex++), this);
            }
            else {
                this.listener.receiveEvent(null, new Event(this, 2, 6));
            }
        }
        catch (BluetoothStateException ex) {
            // A stack failure ends the chain: no later device is searched and no completion event
            // is sent, only the error.
            this.listener.receiveEvent(null, new Event(this, 2, 7, ex.getMessage()));
        }
    }
    
    public final void connect(final String name) throws IOException {
        // name must be a key from serviceUrls, including any "[n]" suffix.
        this.connection = (StreamConnection)Connector.open((String) this.serviceUrls.get(name));
        this.input = this.connection.openDataInputStream();
        this.output = this.connection.openDataOutputStream();
    }
    
    public final DataInputStream send(final byte[] command) throws IOException {
        return this.sendWithPayload(command, null);
    }
    
    /**
     * synchronized so that one caller's command and payload are not interleaved with another's.
     * Both go out in one flush, then the calling thread waits 250 ms before it gets the shared
     * input stream back. The reply is not read here.
     */
    public final synchronized DataInputStream sendWithPayload(final byte[] command, final byte[] payload) throws IOException {
        this.output.write(command, 0, command.length);
        if (payload != null) {
            this.output.write(payload, 0, payload.length);
        }
        this.output.flush();
        try {
            Thread.sleep(250L);
        }
        catch (InterruptedException ex2) {}
        return this.input;
    }
    
    public final void cancelScan() {
        // agent is assigned in startScan, so an inquiry can be cancelled too. The running service
        // search is cancelled, and no device after it is searched.
        if (this.agent != null) {
            this.nextDeviceIndex = this.devices.size();
            this.agent.cancelServiceSearch(this.searchTransId);
            this.agent.cancelInquiry(this);
        }
    }
    
    /**
     * Each close has its own try, so a failure on one still lets the others run: output first,
     * then input, then the connection.
     */
    public final void disconnect() {
        try {
            if (this.output != null) {
                this.output.close();
            }
        }
        catch (IOException ex) {}
        try {
            if (this.input != null) {
                this.input.close();
            }
        }
        catch (IOException ex2) {}
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (IOException ex3) {}
    }
}
