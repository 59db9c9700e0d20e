/*
 * Callback through which the scanner hands its sender and each Event to the app.
 */
package unnamed;

import com.jpark.jamse.Event;

public interface EventListener {
    void receiveEvent(Object source, Event event);
}
