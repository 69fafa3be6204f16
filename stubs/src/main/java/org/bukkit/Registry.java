// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit;

import org.bukkit.attribute.Attribute;

public interface Registry<T extends Keyed> {
    Registry<Attribute> ATTRIBUTE = key -> {
        for (Attribute a : Attribute.values()) {
            if (a.getKey().equals(key)) return a;
        }
        return null;
    };

    T get(NamespacedKey key);
}
