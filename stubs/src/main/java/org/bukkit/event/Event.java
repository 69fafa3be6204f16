// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
