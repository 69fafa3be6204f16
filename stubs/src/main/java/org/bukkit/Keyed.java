// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
