// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH(20.0), ATTACK_DAMAGE(2.0), MOVEMENT_SPEED(0.1), ARMOR(0.0), KNOCKBACK_RESISTANCE(0.0), ATTACK_SPEED(4.0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }
    public double getDefaultValue() { return defaultValue; }
    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
