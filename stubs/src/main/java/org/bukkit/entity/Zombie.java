// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;

public class Zombie extends Monster {
    private boolean baby;
    private boolean burnInDay = true;

    public Zombie(Location location) {
        super(location, null);
        getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(3.0);
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.23);
    }
    @Override
    public EntityType getType() { return EntityType.ZOMBIE; }
    public void setShouldBurnInDay(boolean flag) { this.burnInDay = flag; }
    public void setAdult() { baby = false; }
}
