/*
 * While the lobby flow is enabled, players in different worlds are hidden from each other and chat
 * only reaches players in the sender's world. Join, respawn and world-change events re-run a
 * pairwise visibility sync for the affected player. When the lobby flow is missing or disabled,
 * that sync shows every online player to every other instead. The two public methods run these
 * passes for all online players at once.
 */
package me.prinolia.deadcycle.system;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class WorldIsolationListener implements Listener {
    private final DeadCyclePlugin plugin;

    public WorldIsolationListener(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Deferring the sync by two ticks lets it read the player's world after the join or
        // respawn has taken effect, rather than during the event.
        Bukkit.getScheduler().runTaskLater(plugin, () -> syncPlayerVisibility(player), 2L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> syncPlayerVisibility(player), 2L);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        syncPlayerVisibility(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player leaver = event.getPlayer();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null || !online.isOnline()) {
                continue;
            }
            // Showing the leaver to everyone clears any hide this plugin applied to them before
            // they go.
            online.showPlayer(plugin, leaver);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.lobbyFlow() == null || !plugin.lobbyFlow().isEnabled()) {
            return;
        }

        World senderWorld = event.getPlayer().getWorld();
        if (senderWorld == null) {
            return;
        }

        // Worlds are compared by UID. For a sender in world A with recipients in A and B, only the
        // A recipients stay, and null or offline recipients are dropped too.
        event.getRecipients().removeIf(recipient ->
                recipient == null
                        || !recipient.isOnline()
                        || recipient.getWorld() == null
                        || !recipient.getWorld().getUID().equals(senderWorld.getUID()));
    }

    public void syncAllVisibility() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            syncPlayerVisibility(player);
        }
    }

    public void restoreAllVisibility() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (viewer == null || target == null) {
                    continue;
                }
                viewer.showPlayer(plugin, target);
            }
        }
    }

    /**
     * Each pair involving origin is set in both directions, so one call settles origin's side
     * completely while pairs between other players are left as they were. For example, with A in
     * one world and B and C in another, sync(A) hides A from B and C, and B from A and C from A,
     * but does not touch B and C.
     */
    private void syncPlayerVisibility(Player origin) {
        if (origin == null || !origin.isOnline()) {
            return;
        }

        if (plugin.lobbyFlow() == null || !plugin.lobbyFlow().isEnabled()) {
            // With isolation off, the whole server is made visible, not just origin.
            restoreAllVisibility();
            return;
        }

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other == null || !other.isOnline() || origin.equals(other)) {
                continue;
            }

            boolean sameWorld = origin.getWorld() != null
                    && other.getWorld() != null
                    && origin.getWorld().getUID().equals(other.getWorld().getUID());

            if (sameWorld) {
                origin.showPlayer(plugin, other);
                other.showPlayer(plugin, origin);
            } else {
                origin.hidePlayer(plugin, other);
                other.hidePlayer(plugin, origin);
            }
        }
    }
}
