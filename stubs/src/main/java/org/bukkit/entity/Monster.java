// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class Monster extends Mob {
    protected Monster(Location location, UUID uuid) {
        super(location, uuid);
    }
}
