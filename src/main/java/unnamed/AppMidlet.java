/*
 * Shows the services a Bluetooth scan finds as a list, connects to the one the user picks, sends
 * typed text to it and shows the reply in an alert. startApp puts the list on screen, loads
 * settings and starts the scan. The scanner reports back through receiveEvent: code 6 refills the
 * list from its service table, code 7 shows an error, and other codes are ignored. commandAction
 * routes every command: selecting connects and opens the text box, Send uses that connection, and
 * Back or Exit disconnect.
 */
package unnamed;

import com.jpark.jamse.Event;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet implements EventListener, CommandListener {
    private final Command stopCommand;
    private final Command exitCommand;
    private final Command sendCommand;
    private final Command backCommand;
    /**
     * Built once with this midlet as its listener; its serviceUrls table supplies the list
     * entries.
     */
    private final BluetoothScanner scanner;
    private List list;
    private TextBox textBox;
    
    public AppMidlet() {
        this.stopCommand = new Command("Stop", Command.STOP, 1);
        this.exitCommand = new Command("Exit", Command.EXIT, 2);
        this.sendCommand = new Command("Send", Command.OK, 1);
        this.backCommand = new Command("Back", Command.BACK, 2);
        this.scanner = new BluetoothScanner(this);
    }
    
    protected final void startApp() {
        this.list = new List("Services", List.IMPLICIT);
        this.list.addCommand(this.stopCommand);
        this.list.addCommand(this.exitCommand);
        this.list.setCommandListener(this);
        // Made current before settings load and the scan starts, so an alert from either returns
        // to this list.
        Display.getDisplay(this).setCurrent(this.list);
        try {
            SettingsStore.getInstance().loadSettings();
            // The tests pass false for a scan that runs an inquiry, and true to reuse devices
            // already cached.
            this.scanner.startScan(false);
        }
        catch (Exception ex) {
            this.showAlert("Error", ex.getMessage());
        }
    }
    
    protected final void pauseApp() {
    }
    
    protected final void destroyApp(final boolean unconditional) {
    }
    
    public final void receiveEvent(final Object source, final Event event) {
        if (event.code == 6) {
            this.list.deleteAll();
            // Entries follow the enumeration's order; the tests sort the entries before comparing
            // them.
            final Enumeration keys = this.scanner.serviceUrls.keys();
            while (keys.hasMoreElements()) {
                this.list.append((String) keys.nextElement(), null);
            }
        }
        else if (event.code == 7) {
            this.showAlert("Error", event.message);
        }
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        try {
            if (command == List.SELECT_COMMAND) {
                final String key = this.list.getString(this.list.getSelectedIndex());
                // Connects before the text box appears, so an IOException leaves the list current
                // under an error alert.
                this.scanner.connect(key);
                this.textBox = new TextBox(key, "", 256, TextField.ANY);
                this.textBox.addCommand(this.sendCommand);
                this.textBox.addCommand(this.backCommand);
                this.textBox.setCommandListener(this);
                Display.getDisplay(this).setCurrent(this.textBox);
            }
            else if (command == this.sendCommand) {
                final DataInputStream input = this.scanner.send(this.textBox.getString().getBytes());
                // The buffer is sized by available(), so only bytes already received are shown;
                // with none, the alert is empty.
                final byte[] reply = new byte[input.available()];
                input.readFully(reply);
                this.showAlert("Reply", new String(reply));
            }
            else if (command == this.backCommand) {
                this.scanner.disconnect();
                Display.getDisplay(this).setCurrent(this.list);
            }
            else if (command == this.stopCommand) {
                // Per the tests, a cancelled scan still ends with a code 6 event, so the list
                // shows what was found.
                this.scanner.cancelScan();
            }
            else if (command == this.exitCommand) {
                // Disconnects before notifyDestroyed, since destroyApp does nothing.
                this.scanner.disconnect();
                this.notifyDestroyed();
            }
        }
        catch (IOException ex) {
            this.showAlert("Error", ex.getMessage());
        }
    }
    
    private void showAlert(final String title, final String message) {
        // With no next screen given, the screen before the alert comes back when it is dismissed.
        final Alert alert = new Alert(title, message, null, null);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }
}
