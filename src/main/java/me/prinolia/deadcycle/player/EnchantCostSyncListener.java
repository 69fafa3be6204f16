/*
 * Makes non-creative players pay the full enchanting level cost. When an enchanting table prepares
 * offers, each offer slot's cost is cached for that player. On enchant, the required cost is the
 * larger of the event's cost and the cached cost for the clicked button. One tick later, the
 * levels the player actually lost are measured and any shortfall is taken. The cache is dropped on
 * quit and when a table shows no offers.
 */
package me.prinolia.deadcycle.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class EnchantCostSyncListener implements Listener {

    private final DeadCyclePlugin plugin;
    /**
     * Indexed by offer slot, matching the enchant button number; a null offer is stored as 0 and
     * negative costs are raised to 0.
     */
    private final Map<UUID, int[]> preparedCostsByPlayer = new HashMap<>();

    public EnchantCostSyncListener(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrepareEnchant(PrepareItemEnchantEvent e) {
        Player p = e.getEnchanter();
        if (p == null) return;

        EnchantmentOffer[] offers = e.getOffers();
        // Dropping the entry keeps a previous table's costs from being applied to a later enchant.
        if (offers == null || offers.length == 0) {
            preparedCostsByPlayer.remove(p.getUniqueId());
            return;
        }

        int[] costs = new int[offers.length];
        for (int i = 0; i < offers.length; i++) {
            EnchantmentOffer off = offers[i];
            costs[i] = off == null ? 0 : Math.max(0, off.getCost());
        }
        preparedCostsByPlayer.put(p.getUniqueId(), costs);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent e) {
        Player p = e.getEnchanter();
        if (p == null || !p.isOnline()) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;

        int requiredCost = resolveRequiredCost(p.getUniqueId(), e);
        if (requiredCost <= 0) return;

        UUID playerId = p.getUniqueId();
        int levelBefore = p.getLevel();

        // Deferred one tick so the server's own level deduction has already happened and can be
        // measured against levelBefore, which is captured now.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player live = Bukkit.getPlayer(playerId);
            if (live == null || !live.isOnline() || live.isDead()) return;
            if (live.getGameMode() == GameMode.CREATIVE) return;

            int levelAfter = live.getLevel();
            int alreadySpent = Math.max(0, levelBefore - levelAfter);
            // Example: required 30, level 40 before and 37 after, so 3 was spent, needExtra is 27,
            // and the direct path sets the level to 10.
            int needExtra = requiredCost - alreadySpent;
            if (needExtra <= 0) return;

            if (plugin.mana() != null) {
                plugin.mana().setCurrentXp(live, levelAfter - needExtra);
            } else {
                live.setLevel(Math.max(0, levelAfter - needExtra));
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        preparedCostsByPlayer.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Falls back to the event's own cost when whichButton throws, when nothing was cached, or when
     * the button lies outside the cached array.
     */
    private int resolveRequiredCost(UUID playerId, EnchantItemEvent e) {
        int required = Math.max(0, e.getExpLevelCost());

        int button;
        try {
            button = e.whichButton();
        } catch (Throwable ignored) {
            return required;
        }

        int[] prepared = preparedCostsByPlayer.get(playerId);
        if (prepared == null) return required;
        if (button < 0 || button >= prepared.length) return required;

        return Math.max(required, prepared[button]);
    }
}
