// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends AbstractArrow {
    public Arrow(Location location) {
        super(location, null);
    }
    @Override
    public EntityType getType() { return EntityType.ARROW; }
}
