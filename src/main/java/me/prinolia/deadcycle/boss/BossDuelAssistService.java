package me.prinolia.deadcycle.boss;

import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * The second slot of a boss duel: the first outsider who walks into the arena helps the main
 * player. A check every second drops an ally who went offline, died or is no longer in the arena.
 */
final class BossDuelAssistService {
    private final DeadCyclePlugin plugin;
    private final BossDuelContext context;
    private final int duelRadius;
    private UUID allyPlayerUuid;
    private BukkitTask assistCheckTask;

    BossDuelAssistService(DeadCyclePlugin plugin, BossDuelContext context, int duelRadius) {
        this.plugin = plugin;
        this.context = context;
        this.duelRadius = duelRadius;
    }

    UUID getAllyPlayerUuid() {
        return allyPlayerUuid;
    }

    boolean hasAlly() {
        return allyPlayerUuid != null;
    }

    void setAlly(Player player) {
        if (player == null) return;
        allyPlayerUuid = player.getUniqueId();
        if (assistCheckTask == null) {
            assistCheckTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkAlly, 20L, 20L);
        }
    }

    void stopAssistCheck() {
        if (assistCheckTask != null) {
            assistCheckTask.cancel();
            assistCheckTask = null;
        }
    }

    void clearForEnd() {
        stopAssistCheck();
        allyPlayerUuid = null;
    }

    private void checkAlly() {
        if (allyPlayerUuid == null || !context.isActive()) return;
        Player ally = Bukkit.getPlayer(allyPlayerUuid);
        Location center = context.getDuelCenter();
        // Пока помощник онлайн, жив и стоит на арене (с запасом в 2 блока), он остаётся в дуэли.
        if (ally != null && ally.isOnline() && !ally.isDead() && ally.getGameMode() != GameMode.SPECTATOR
                && BossDuelArenaHelper.isInside(center, ally.getLocation(), duelRadius, 2.0)) {
            return;
        }
        clearForEnd();
        if (ally != null && ally.isOnline()) {
            ally.sendMessage("§7Ты больше не помощник в дуэли с боссом.");
        }
    }
}
