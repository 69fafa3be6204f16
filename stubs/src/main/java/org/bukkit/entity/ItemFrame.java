// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An item frame; the stand-in's worlds spawn none. */
public abstract class ItemFrame extends Entity {
    protected ItemFrame(Location location) {
        super(location, null);
    }
}
