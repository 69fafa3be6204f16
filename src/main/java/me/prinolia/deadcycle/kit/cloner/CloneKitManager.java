/*
 * Holds one namespaced key, "clone_mark", scoped to the plug-in. It is built once in the
 * constructor and handed out by the accessor.
 */
package me.prinolia.deadcycle.kit.cloner;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.NamespacedKey;

/** Кит Клонера: метка клонов. */
public class CloneKitManager {

    private final NamespacedKey cloneMarkKey;

    public CloneKitManager(DeadCyclePlugin plugin) {
        this.cloneMarkKey = new NamespacedKey(plugin, "clone_mark");
    }

    public NamespacedKey cloneMarkKey() {
        return cloneMarkKey;
    }
}
