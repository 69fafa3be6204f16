/*
 * Builds display names for the tab list and chat from a player's active title and name colour,
 * stored in the plugin's profiles, and applies potion buffs for kit titles. activePrefix and
 * activeColorCode yield an empty string when profiles are unavailable; decoratedName joins them,
 * refreshTab sends the result to the tab list, and onChat builds its format from the same pieces.
 * A buff applies only when the title's kit equals the player's current kit and, if lobby flow is
 * present, only in a game or duel world.
 */
package me.prinolia.deadcycle.cosmetic;

import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CosmeticManager implements Listener {
    private final DeadCyclePlugin plugin;
    public CosmeticManager(DeadCyclePlugin plugin){this.plugin=plugin;}

    public String activePrefix(UUID uuid) {
        if (plugin.profiles()==null) return "";
        return TitleRegistry.display(plugin.profiles().getActiveTitle(uuid));
    }
    public String activeColorCode(UUID uuid) {
        if (plugin.profiles()==null) return "";
        return NameColorRegistry.code(plugin.profiles().getActiveNameColor(uuid));
    }
    public String coloredName(Player p) {
        // The trailing §r resets formatting so the name colour does not carry into later text.
        return activeColorCode(p.getUniqueId()) + p.getName() + "§r";
    }
    public String decoratedName(Player p) {
        String prefix = activePrefix(p.getUniqueId());
        // An empty prefix adds no leading space, so the result is just the coloured name.
        return (prefix.isEmpty() ? "" : prefix+" ") + coloredName(p);
    }

    public void refreshTab(Player p) {
        if (p==null || !p.isOnline()) return;
        // Any failure while setting the list name is ignored.
        try { p.setPlayerListName(decoratedName(p)); } catch (Throwable ignored) {}
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // The tab refresh runs 10 ticks after the join event instead of during it.
        Bukkit.getScheduler().runTaskLater(plugin, ()->refreshTab(e.getPlayer()), 10L);
    }

    /**
     * This is also the buff's duration, so a buff lapses unless it is reapplied within 100 ticks.
     */
    private static final int KIT_TITLE_BUFF_REFRESH_TICKS = 100;

    public void tickKitTitleBuffs() {
        for (Player p : Bukkit.getOnlinePlayers()) applyKitTitleBuff(p);
    }

    public void applyKitTitleBuff(Player p) {
        if (p == null || !p.isOnline()) return;
        if (plugin.profiles()==null || plugin.kit()==null) return;
        if (plugin.lobbyFlow()!=null
                && !plugin.lobbyFlow().isGameWorld(p.getWorld())
                && !plugin.lobbyFlow().isDuelWorld(p.getWorld())) return;

        String title = plugin.profiles().getActiveTitle(p.getUniqueId());
        if (!KitTitleRegistry.isKitTitle(title)) return;

        KitManager.Kit titleKit = KitTitleRegistry.kitOf(title);
        if (titleKit == null) return;
        if (plugin.kit().getKit(p.getUniqueId()) != titleKit) return;

        PotionEffectType type = KitTitleRegistry.buff(titleKit);
        if (type == null) return;
        // Tier 1 gives amplifier 0 (level I) and tier 3 gives 2; tiers below 1 are clamped to 0.
        int amp = Math.max(0, KitTitleRegistry.tierOf(title) - 1);

        p.addPotionEffect(new PotionEffect(
                type,
                KIT_TITLE_BUFF_REFRESH_TICKS,
                amp,
                false,
                false,
                true));
    }

    /**
     * Runs the same title and kit checks as applyKitTitleBuff, but skips the world and online
     * checks; returns 0 when any check fails.
     */
    public int activeKitTitleTier(Player p) {
        if (p == null || plugin.profiles()==null || plugin.kit()==null) return 0;
        String title = plugin.profiles().getActiveTitle(p.getUniqueId());
        if (!KitTitleRegistry.isKitTitle(title)) return 0;
        KitManager.Kit titleKit = KitTitleRegistry.kitOf(title);
        if (titleKit == null) return 0;
        if (plugin.kit().getKit(p.getUniqueId()) != titleKit) return 0;
        return KitTitleRegistry.tierOf(title);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        String prefix = activePrefix(p.getUniqueId());
        String color = activeColorCode(p.getUniqueId());
        // In the chat format, %1$s is the player's display name and %2$s is the message; §r resets
        // the name colour before the grey colon.
        String fmt = (prefix.isEmpty()?"":prefix+" ")
                + color + "%1$s" + "§r" + "§7: §r" + "%2$s";
        e.setFormat(fmt);
    }
}
