/*
 * Cancels server kicks caused by movement or flight checks. It first checks the kick cause, and if
 * that check does not cancel, it matches known phrases in the kick reason. It runs at HIGHEST
 * priority, so its cancel comes late among ordinary handlers.
 */
package me.prinolia.deadcycle.system;

import java.util.Locale;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;

public class AntiKickListener implements Listener {

    private final DeadCyclePlugin plugin;

    public AntiKickListener(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onKick(PlayerKickEvent e) {
        // Throwable is caught in case the running server lacks the Cause API or its FLYING_*
        // constants; the reason-text check then decides.
        try {
            PlayerKickEvent.Cause cause = e.getCause();
            if (cause == PlayerKickEvent.Cause.FLYING_PLAYER || cause == PlayerKickEvent.Cause.FLYING_VEHICLE) {
                e.setCancelled(true);
                return;
            }
        } catch (Throwable ignored) {
            // Cause(FLYING_*) недоступен — проверяем через reason.
        }

        String reason;
        try {
            reason = e.getReason();
        } catch (Throwable ignored) {
            return;
        }
        if (reason == null || reason.isEmpty()) return;
        // Lowercasing with Locale.ROOT keeps the match independent of the server locale, so "Moved
        // too quickly!" matches "moved too quickly".
        String r = reason.toLowerCase(Locale.ROOT);
        if (r.contains("moved too quickly")
                || r.contains("moved wrongly")
                || r.contains("flying is not enabled")
                || r.contains("you moved")) {
            e.setCancelled(true);
        }
    }
}
