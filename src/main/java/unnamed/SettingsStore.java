/*
 * Holds the app's settings in one shared instance, reads key/value configuration text from
 * resources, and stores settings and other data in a single RMS record store. loadSettings must
 * run first. It parses the config resource into configTable, which the getters fall back on for
 * unset values, and then reads record 1 if it exists. Record 1 holds the serialized settings, and
 * loadSkinTable and loadSkinImage read records 2 and 3 as skin text and skin image. saveSettings
 * writes fields in exactly the order loadSettings reads them, so the two must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
    /**
     * Twelve ints, written first in the settings record. getValues creates the array on first use.
     */
    private int[] values;
    private String recordStoreName;
    public String title;
    public String subtitle;
    /**
     * Cut from the icon sheet on the first successful getIcons call and kept from then on.
     */
    private Image[] icons;
    /**
     * Maps a lowercased key to the tokens of its line in the config resource. It is null until
     * loadSettings runs.
     */
    private Hashtable configTable;
    /**
     * Same shape as configTable, parsed from the skin text. It is null until loadSkinTable runs.
     */
    private Hashtable skinTable;
    private static final SettingsStore instance;
    public boolean vibrate;
    private boolean muted;
    private boolean paused;
    /**
     * Set only after a settings record is read in full; isReady depends on it.
     */
    private boolean loaded;
    /**
     * -1 means unset. getColumns then reports 2, but saveSettings stores the -1 itself.
     */
    public int columns;
    /**
     * Three ints. null means the config "color-white" entry is used instead.
     */
    public int[] colorWhite;
    /**
     * -1 makes getTimeoutMinutes read the config value.
     */
    private int timeoutMinutes;
    public boolean ready;
    public boolean sound;
    public boolean animated;
    public boolean hints;
    public boolean notify;
    
    static {
        instance = new SettingsStore();
    }
    
    /**
     * Defaults hold until a record is loaded: ready, animated, hints and notify start true, the
     * other booleans start false, and -1 marks columns and timeout as unset.
     */
    private SettingsStore() {
        this.recordStoreName = "jamse11";
        this.loaded = false;
        this.columns = -1;
        this.timeoutMinutes = -1;
        this.ready = true;
        this.animated = true;
        this.hints = true;
        this.notify = true;
    }
    
    public final int[] getValues() {
        if (this.values == null) {
            this.values = new int[12];
        }
        return this.values;
    }
    
    /**
     * pausedFlag chooses the field: true sets paused, false sets muted.
     */
    public final void setFlag(final boolean value, final boolean pausedFlag) {
        if (pausedFlag) {
            this.paused = value;
        }
        else {
            this.muted = value;
        }
    }
    
    /**
     * Reads back the field that setFlag picks for the same argument.
     */
    public final boolean getFlag(final boolean pausedFlag) {
        return pausedFlag ? this.paused : this.muted;
    }
    
    public final int getColumns() {
        if (this.columns == -1) {
            return 2;
        }
        return this.columns;
    }
    
    public final int getTimeoutMinutes() {
        if (this.timeoutMinutes == -1) {
            // Needs configTable, so it works only after loadSettings, and it takes the first token
            // of the line.
            return this.getConfigInts("timeout-minutes")[0];
        }
        return this.timeoutMinutes;
    }
    
    public final int[] getColorWhite() {
        if (this.colorWhite == null) {
            // Returns the parsed config array without keeping it, so each call parses it again.
            return this.getConfigInts("color-white");
        }
        return this.colorWhite;
    }
    
    /**
     * Before any record is loaded this returns true, whatever ready holds.
     */
    public final boolean isReady() {
        if (!this.loaded) {
            return true;
        }
        return this.ready;
    }
    
    /**
     * Serializes values, five booleans, colorWhite, columns, three more booleans and the two
     * strings into one byte array stored as record 1. The first save adds the record and later
     * saves overwrite it.
     */
    public final void saveSettings() throws IOException {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(this.recordStoreName, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < this.getValues().length; ++i) {
                dataOutputStream.writeInt(this.getValues()[i]);
            }
            dataOutputStream.writeBoolean(this.notify);
            dataOutputStream.writeBoolean(this.hints);
            dataOutputStream.writeBoolean(this.animated);
            dataOutputStream.writeBoolean(this.sound);
            dataOutputStream.writeBoolean(this.ready);
            // Fills colorWhite from config so the record gets its three ints. This needs
            // configTable loaded and at least three entries under that key.
            if (this.colorWhite == null) {
                this.colorWhite = this.getConfigInts("color-white");
            }
            for (int j = 0; j < 3; ++j) {
                dataOutputStream.writeInt(this.colorWhite[j]);
            }
            dataOutputStream.writeInt(this.columns);
            dataOutputStream.writeBoolean(this.paused);
            dataOutputStream.writeBoolean(this.muted);
            dataOutputStream.writeBoolean(this.vibrate);
            // writeUTF throws on null, and the catch turns that into the generic IOException, so
            // subtitle and title must be set before saving.
            dataOutputStream.writeUTF(this.subtitle);
            dataOutputStream.writeUTF(this.title);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (open.getNumRecords() < 1) {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            // Any failure, runtime ones included, becomes this same IOException without a cause.
            // The close in finally still runs.
            throw new IOException("Unable to write data");
        }
        finally {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException ex2) {}
            catch (RecordStoreException ex3) {}
        }
    }
    
    public final void loadSettings() throws IOException {
        // Config is parsed on every load, even when no record exists, so the config getters work
        // on a first run.
        this.configTable = parseTable(new InputStreamReader(this.getClass().getResourceAsStream("/app_se_128_128.txt")));
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            if (openRecordStore.getNumRecords() < 1) {
                // Empty store: fields keep their constructor defaults and loaded stays false. The
                // finally block still closes the store.
                return;
            }
            final byte[] record = openRecordStore.getRecord(1);
            if (record != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                // If the record is shorter than this layout, the read ends in the catch. Fields
                // already read stay changed and loaded stays false.
                for (int i = 0; i < this.getValues().length; ++i) {
                    this.getValues()[i] = dataInputStream.readInt();
                }
                this.notify = dataInputStream.readBoolean();
                this.hints = dataInputStream.readBoolean();
                this.animated = dataInputStream.readBoolean();
                this.sound = dataInputStream.readBoolean();
                this.ready = dataInputStream.readBoolean();
                this.colorWhite = new int[3];
                for (int j = 0; j < 3; ++j) {
                    this.colorWhite[j] = dataInputStream.readInt();
                }
                this.columns = dataInputStream.readInt();
                this.paused = dataInputStream.readBoolean();
                this.muted = dataInputStream.readBoolean();
                this.vibrate = dataInputStream.readBoolean();
                this.subtitle = dataInputStream.readUTF();
                this.title = dataInputStream.readUTF();
                this.loaded = true;
            }
        }
        catch (Exception ex) {
            throw new IOException("Unable to load data");
        }
        finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException ex2) {
                ex2.printStackTrace();
            }
            catch (RecordStoreException ex3) {
                ex3.printStackTrace();
            }
        }
    }
    
    /**
     * With fromStore true, record 3 is decoded as image bytes. Otherwise the PNG resource named by
     * the first "skin-name" token is loaded.
     */
    public final Image loadSkinImage(final boolean fromStore) throws IOException {
        if (fromStore) {
            final byte[] record = this.readRecord(3);
            return Image.createImage(record, 0, record.length);
        }
        return Image.createImage(this.getClass().getResourceAsStream("/" + this.getConfigString("skin-name", 0) + ".png"));
    }
    
    /**
     * With fromStore true, record 2 is parsed as skin text. Otherwise the ".txt" resource named by
     * the first "skin-name" token is read. Either way skinTable is replaced.
     */
    public final void loadSkinTable(final boolean fromStore) throws IOException {
        final InputStreamReader inputStreamReader;
        if (fromStore) {
            inputStreamReader = new InputStreamReader(new ByteArrayInputStream(this.readRecord(2)));
        }
        else {
            inputStreamReader = new InputStreamReader(this.getClass().getResourceAsStream("/" + this.getConfigString("skin-name", 0) + ".txt"));
        }
        this.skinTable = parseTable(inputStreamReader);
    }
    
    /**
     * Each line's first token becomes the key and the remaining tokens become the values. A later
     * line with the same key replaces the earlier one. The loop runs one more time after read
     * returns -1, so the last line is stored even without a trailing newline.
     */
    private static Hashtable parseTable(final InputStreamReader inputStreamReader) throws IOException {
        final Hashtable<String, String[]> hashtable = new Hashtable<String, String[]>();
        int i;
        final StringBuffer sb = new StringBuffer();
        final Vector<String> vector = new Vector<String>();
        do {
            i = inputStreamReader.read();
            // A space ends a token, and any character below 32 (tab, CR, LF) or end of input ends
            // the line. So "Timeout-Minutes: 5\n" becomes key "timeout-minutes" with values {"5"},
            // and with CRLF only the CR flushes. Repeated spaces, and spaces at either end of a
            // line, add no empty tokens.
            if (sb.length() > 0 && i <= 32) {
                vector.addElement(sb.toString());
            }
            if (vector.size() > 0 && i < 32) {
                String string = vector.elementAt(0).toLowerCase();
                // Drops the key's last character, the colon in "timeout-minutes:", whatever that
                // character is.
                string = string.substring(0, string.length() - 1);
                vector.removeElementAt(0);
                final String[] array = new String[vector.size()];
                vector.copyInto(array);
                hashtable.put(string, array);
                // Emptied for the next line. sb is reset below, because i is not above 32 here.
                vector.setSize(0);
            }
            if (i > 32) {
                sb.append((char)i);
            }
            else {
                sb.setLength(0);
            }
        } while (i > -1);
        inputStreamReader.close();
        return hashtable;
    }
    
    /**
     * The icon file is a vertical strip of square icons, "icon-size" pixels each. It is cut from
     * top to bottom into height / size images, so a 64-pixel-high strip with size 16 gives 4.
     */
    public final Image[] getIcons() {
        if (this.icons == null) {
            final int n = this.getConfigInts("icon-size")[0];
            try {
                final Image image = Image.createImage(this.getConfigString("icon-file", 0));
                int height = 0;
                this.icons = new Image[image.getHeight() / n];
                for (int i = 0; i < this.icons.length; ++i) {
                    this.icons[i] = Image.createImage(image, 0, height, n, n, 0);
                    height += n;
                }
            }
            catch (IOException ex) {}
        }
        return this.icons;
    }
    
    /**
     * Looks up the lowercased key and parses each token as a decimal int. A missing key throws
     * NullPointerException, and a token that is not a number throws NumberFormatException.
     */
    private static int[] parseIntArray(final Hashtable hashtable, final String s) {
        final String[] array = (String[]) hashtable.get(s.toLowerCase());
        final int[] array2 = new int[array.length];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = Integer.parseInt(array[i]);
        }
        return array2;
    }
    
    public final int[] getConfigInts(final String s) {
        return parseIntArray(this.configTable, s);
    }
    
    public final int[] getSkinInts(final String s) {
        return parseIntArray(this.skinTable, s);
    }
    
    public final String getSkinString(final String s, final int n) {
        return stringAt(this.skinTable, s, n);
    }
    
    public final String[] getSkinStrings(final String s) {
        return (String[]) this.skinTable.get(s.toLowerCase());
    }
    
    public final String getConfigString(final String s, final int n) {
        return stringAt(this.configTable, s, n);
    }
    
    public final String[] getConfigStrings(final String s) {
        return stringArray(this.configTable, s);
    }
    
    /**
     * Unlike parseIntArray, this does not lowercase the key, so callers must pass it in lower
     * case. A missing key or an index past the end gives null.
     */
    private static String stringAt(final Hashtable hashtable, final String s, final int n) {
        final String[] array = (String[]) hashtable.get(s);
        if (array != null && n < array.length) {
            return array[n];
        }
        return null;
    }
    
    private static String[] stringArray(final Hashtable hashtable, final String s) {
        return (String[]) hashtable.get(s);
    }
    
    public static SettingsStore getInstance() {
        return SettingsStore.instance;
    }
    
    /**
     * Opens without creating, so the store must already exist; loadSettings and saveSettings
     * create it. With fewer than n records the data is added under the next free ID, which is n
     * only when the IDs so far run from 1 to n-1. Otherwise record n is overwritten.
     */
    public final void saveRecord(final byte[] array, final int n) throws IOException {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(this.recordStoreName, false);
            if (open.getNumRecords() < n) {
                open.addRecord(array, 0, array.length);
            }
            else {
                open.setRecord(n, array, 0, array.length);
            }
        }
        catch (RecordStoreException ex) {
            throw new IOException("Error accessing record store," + ex.getMessage());
        }
        finally {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (RecordStoreException ex2) {
                    // A failure to close replaces any exception thrown in the try block.
                    throw new IOException("Error closing record store," + ex2.getMessage());
                }
            }
        }
    }
    
    /**
     * Opens without creating, so a missing store shows up as an IOException.
     */
    public final int getRecordCount() throws IOException {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(this.recordStoreName, false);
            final int numRecords = open.getNumRecords();
            open.closeRecordStore();
            return numRecords;
        }
        catch (RecordStoreException ex) {
            throw new IOException("Error accessing record store," + ex.getMessage());
        }
    }
    
    public final void clearRecords() throws IOException {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(this.recordStoreName, false);
            // Deletes from the highest count down to 2, keeping the settings record 1. IDs are never
            // reused, so the store is then made again with record 1 alone: IDs keep matching
            // positions, and records saved after a clear get IDs 2, 3 and so on again.
            for (int i = open.getNumRecords(); i > 1; --i) {
                open.deleteRecord(i);
            }
            // The store is rebuilt only when record 1 exists. An empty store is just closed.
            if (open.getNumRecords() > 0) {
                final byte[] record = open.getRecord(1);
                // The store is closed first because deleteRecordStore fails on a store that is
                // still open.
                open.closeRecordStore();
                RecordStore.deleteRecordStore(this.recordStoreName);
                open = RecordStore.openRecordStore(this.recordStoreName, true);
                open.addRecord(record, 0, record.length);
            }
            open.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            // A failure after the open leaves the store open.
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (RecordStoreException ex2) {}
            }
            throw new IOException("Error accessing record store," + ex.getMessage());
        }
    }
    
    /**
     * Opens with create set to true, so a missing store is created empty. getRecord then throws
     * InvalidRecordIDException, a RecordStoreException, which is reported as an IOException.
     */
    private byte[] readRecord(final int n) throws IOException {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(this.recordStoreName, true);
            final byte[] record = open.getRecord(n);
            open.closeRecordStore();
            return record;
        }
        catch (RecordStoreException ex) {
            // A failure after the open leaves the store open.
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (RecordStoreException ex2) {}
            }
            throw new IOException("Unable to open record store," + ex.getMessage());
        }
    }
}
