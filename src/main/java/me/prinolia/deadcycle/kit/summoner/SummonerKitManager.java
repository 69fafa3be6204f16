/*
 * Holds one namespaced key, "summon_mark", scoped to the plug-in. It is created once when the
 * manager is built and returned unchanged by its accessor.
 */
package me.prinolia.deadcycle.kit.summoner;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.NamespacedKey;

/** Кит Призывателя: метка призванных существ. */
public class SummonerKitManager {

    private final NamespacedKey summonMarkKey;

    public SummonerKitManager(DeadCyclePlugin plugin) {
        this.summonMarkKey = new NamespacedKey(plugin, "summon_mark");
    }

    public NamespacedKey summonMarkKey() {
        return summonMarkKey;
    }
}
