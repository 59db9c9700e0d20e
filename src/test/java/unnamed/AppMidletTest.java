/*
 * Checks that the app's first scan lists one entry per service, with Beta's two listed as Beta[1]
 * and Beta[2]; entries are sorted so list order does not matter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import javax.microedition.lcdui.List;

import org.junit.Test;

public final class AppMidletTest {
    @Test
    public void startListsTheServicesOfEachDevice() throws Exception {
        final List list = Emulators.start();
        final TreeSet<String> entries = new TreeSet<String>();
        for (int i = 0; i < list.size(); ++i) {
            entries.add(list.getString(i));
        }
        assertEquals("[Alpha, Beta[1], Beta[2]]", entries.toString());
    }
}
