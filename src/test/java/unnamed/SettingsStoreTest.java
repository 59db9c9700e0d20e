/*
 * Exercises SettingsStore on the emulator's record store: defaults when nothing is saved, config
 * and skin lookups, icon cutting, record counting and clearing, and a save-and-load round trip.
 * Each test runs after the store jamse11 is deleted and settings are reloaded, so nothing saved
 * reaches the next test. The tests treat record 1 as the settings, record 2 as the skin table text
 * and record 3 as the skin image bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The store is a singleton that keeps what it loaded, so the defaults are checked before the test
 * that loads a saved record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class SettingsStoreTest {
    /**
     * getInstance gives every test object the same store, which is why setUp reloads it.
     */
    private final SettingsStore store = SettingsStore.getInstance();
    
    @Before
    public void setUp() throws Exception {
        Emulators.start();
        try {
            // On the first run there is no store, and the RecordStoreNotFoundException this raises
            // is ignored.
            RecordStore.deleteRecordStore("jamse11");
        }
        catch (RecordStoreNotFoundException ex) {
        }
        // With no record saved, this load gives the defaults the tests check.
        this.store.loadSettings();
    }
    
    private void saveSettingsRecord() throws IOException {
        // The title must not be null, because saving with a null title fails, as the round-trip
        // test shows.
        this.store.title = "Title";
        this.store.subtitle = "Subtitle";
        this.store.saveSettings();
    }
    
    @Test
    public void configLookups() {
        assertArrayEquals(new int[] { 255, 255, 255 }, this.store.getConfigInts("Color-White"));
        // Index 0 of the value's tokens; index 1 is past its single token, so it gives null.
        assertEquals("default", this.store.getConfigString("skin-name", 0));
        assertNull(this.store.getConfigString("skin-name", 1));
        // Config keys match case exactly, unlike skin keys.
        assertNull(this.store.getConfigString("Skin-Name", 0));
        assertArrayEquals(new String[] { "/icons.png" }, this.store.getConfigStrings("icon-file"));
        assertNull(this.store.getConfigStrings("missing"));
    }
    
    @Test
    public void defaultsWithNoSavedRecord() {
        assertTrue(this.store.isReady());
        assertEquals(2, this.store.getColumns());
        assertEquals(5, this.store.getTimeoutMinutes());
        assertArrayEquals(new int[] { 255, 255, 255 }, this.store.getColorWhite());
    }
    
    @Test
    public void iconsAreCutFromTheStrip() {
        final Image[] icons = this.store.getIcons();
        // An 80-pixel strip at 16 pixels per icon gives 5 icons.
        assertEquals(80 / 16, icons.length);
        for (int i = 0; i < icons.length; ++i) {
            assertEquals(16, icons[i].getWidth());
            assertEquals(16, icons[i].getHeight());
        }
    }
    
    @Test
    public void recordsAreCountedAndClearedButTheFirst() throws Exception {
        saveSettingsRecord();
        this.store.saveRecord("a: 1".getBytes(), 2);
        this.store.saveRecord("a: 1".getBytes(), 3);
        this.store.saveRecord("a: 2".getBytes(), 2);
        // Four saves leave three records, because the second save to record 2 replaced the first.
        assertEquals(3, this.store.getRecordCount());
        this.store.clearRecords();
        // Only the settings record remains.
        assertEquals(1, this.store.getRecordCount());
        // Records 2 and 3 saved after a clear are found there, and clear again.
        this.store.saveRecord("a: 3".getBytes(), 2);
        this.store.saveRecord("a: 3".getBytes(), 3);
        this.store.loadSkinTable(true);
        // "a: 3" becomes the array {3}, so the table comes from the newest record 2.
        assertArrayEquals(new int[] { 3 }, this.store.getSkinInts("a"));
        this.store.clearRecords();
        assertEquals(1, this.store.getRecordCount());
        this.store.title = "";
        this.store.loadSettings();
        // After a second clear the settings still load, restoring the blanked title.
        assertEquals("Title", this.store.title);
        RecordStore.deleteRecordStore("jamse11");
        try {
            // saveRecord does not recreate a deleted store; it raises IOException.
            this.store.saveRecord("a: 1".getBytes(), 2);
            fail("saved into a store that does not exist");
        }
        catch (IOException expected) {
        }
    }
    
    @Test
    public void saveThenLoadRestoresEveryField() throws Exception {
        this.store.title = null;
        try {
            this.store.saveSettings();
            fail("saved with no title");
        }
        catch (IOException expected) {
            assertEquals("Unable to write data", expected.getMessage());
        }
        // getValues exposes the live array, so this write is what gets saved.
        this.store.getValues()[11] = 42;
        this.store.notify = false;
        this.store.hints = false;
        this.store.animated = false;
        this.store.sound = true;
        this.store.ready = false;
        this.store.colorWhite = new int[] { 1, 2, 3 };
        this.store.columns = 4;
        this.store.setFlag(true, true);
        this.store.setFlag(false, false);
        this.store.vibrate = true;
        // Every field now differs from its default. The block below changes each field again, so
        // each assertion after loadSettings passes only if that field was saved and read back.
        saveSettingsRecord();
        this.store.getValues()[11] = 0;
        this.store.notify = true;
        this.store.hints = true;
        this.store.animated = true;
        this.store.sound = false;
        this.store.ready = true;
        this.store.colorWhite = null;
        this.store.columns = -1;
        // Both flags get the opposite of their saved values.
        this.store.setFlag(false, true);
        this.store.setFlag(true, false);
        this.store.vibrate = false;
        this.store.title = "";
        this.store.subtitle = "";
        this.store.loadSettings();
        assertEquals(42, this.store.getValues()[11]);
        assertFalse(this.store.notify || this.store.hints || this.store.animated);
        assertTrue(this.store.sound && this.store.vibrate);
        assertFalse(this.store.isReady());
        assertArrayEquals(new int[] { 1, 2, 3 }, this.store.getColorWhite());
        assertEquals(4, this.store.getColumns());
        assertTrue(this.store.getFlag(true));
        assertFalse(this.store.getFlag(false));
        assertEquals("Title", this.store.title);
        assertEquals("Subtitle", this.store.subtitle);
    }
    
    @Test
    public void skinFromTheJar() throws Exception {
        // With false, the skin is read from the jar's resources rather than from saved records.
        this.store.loadSkinTable(false);
        assertArrayEquals(new int[] { 0, 0, 0 }, this.store.getSkinInts("background"));
        assertEquals("plain", this.store.getSkinString("font", 1));
        // Skin keys ignore case: Font finds the same tokens as font, and the saved Background is
        // found as background.
        assertArrayEquals(new String[] { "small", "plain" }, this.store.getSkinStrings("Font"));
        assertEquals(128, this.store.loadSkinImage(false).getWidth());
    }
    
    @Test
    public void skinFromTheStore() throws Exception {
        saveSettingsRecord();
        try {
            // Only the settings record exists, so there is no skin table to read.
            this.store.loadSkinTable(true);
            fail("loaded a skin table that was never saved");
        }
        catch (IOException expected) {
        }
        // A doubled space and a space at the end of a line change no tokens.
        this.store.saveRecord("Background:  9 9 9 \nFont: big\n".getBytes(), 2);
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        this.store.saveRecord(Files.readAllBytes(Paths.get("src/main/resources/icons.png")), 3);
        this.store.loadSkinTable(true);
        assertArrayEquals(new int[] { 9, 9, 9 }, this.store.getSkinInts("background"));
        assertEquals("big", this.store.getSkinString("font", 0));
        // Record 3 holds icons.png, whose height is 80.
        assertEquals(80, this.store.loadSkinImage(true).getHeight());
    }
}
