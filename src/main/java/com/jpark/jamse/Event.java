/*
 * Carries a type, a code and an optional message, which the three-argument constructor leaves
 * null; the source argument is not stored.
 */
package com.jpark.jamse;

public final class Event {
    public int type;
    public int code;
    public String message;
    
    public Event(final Object source, final int type, final int code) {
        this(source, type, code, null);
    }
    
    public Event(final Object source, final int type, final int code, final String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }
}
