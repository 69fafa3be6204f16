/*
 * Turns use of a base scroll item into a teleport to the base center. Once the item is recognized,
 * the event is cancelled and the base state is checked. The target is then lifted onto the highest
 * block and any boss-duel arena exit is allowed. Only after the teleport is one scroll consumed.
 */
package me.prinolia.deadcycle.shop;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class BaseScrollListener implements Listener {

    private final DeadCyclePlugin plugin;

    public BaseScrollListener(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        if (e.getItem() == null) return;

        Player p = e.getPlayer();

        ItemStack it = e.getItem();
        if (!plugin.shopGui().isBaseScroll(it)) return;

        // The event is cancelled before the base checks, so a scroll never does its vanilla use,
        // even when the base is not set up.
        e.setCancelled(true);

        if (!plugin.base().isEnabled()) {
            p.sendMessage("§cБаза не настроена.");
            return;
        }

        Location center = plugin.base().getCenter();
        if (center == null || center.getWorld() == null) {
            p.sendMessage("§cБаза не настроена.");
            return;
        }

        // The code works on a clone, so changing Y leaves the Location returned by base()
        // untouched.
        Location tp = center.clone();
        // немного поднять чтобы не в текстуру
        tp.setY(tp.getWorld().getHighestBlockYAt(tp) + 1);

        // This is registered before p.teleport, so the duel system already holds the permission
        // when the teleport happens.
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().allowArenaExitTeleport(p.getUniqueId());
        }
        p.teleport(tp);
        p.sendMessage("§dТелепортировано на базу.");

        // The scroll is consumed last, so it is kept whenever an earlier check returns.
        plugin.shopGui().consumeOne(p, it);
    }
}
