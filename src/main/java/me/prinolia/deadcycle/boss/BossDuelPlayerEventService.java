/*
 * Handles player events during a boss duel, plus the teardown when a duel ends. The move,
 * teleport, quit and death handlers do nothing unless the shared BossDuelContext is active. They
 * then sort players into duel players, tested through the injected predicate, and outsiders. Duel
 * players are held within duelRadius of the duel center, and the main player's last legal spot is
 * kept in the context as a return point. Teleports this service makes raise the context's
 * internal-teleport flag for two ticks, so onTeleport lets them through. A quit, a forbidden
 * teleport or the death of every participant is passed to the injected boss-win callback with a
 * reason string.
 */
package me.prinolia.deadcycle.boss;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Holds no duel state of its own. The context, collaborators and callbacks all come in through the
 * constructor, and the warnCooldown map belongs to the caller and is emptied when a duel ends.
 */
final class BossDuelPlayerEventService {
    private final DeadCyclePlugin plugin;
    private final BossDuelContext context;
    private final BossDuelAssistService assistService;
    private final BossDuelTargetingService targetingService;
    private final BossDuelNarrationService narrationService;
    private final BossDuelArenaService arenaService;
    private final int duelRadius;
    /**
     * Time of the last warning in epoch milliseconds, keyed by outsider UUID. It limits the "duel
     * already running" message to one per 3000 ms per player.
     */
    private final Map<UUID, Long> warnCooldown;
    private final Predicate<UUID> duelPlayerChecker;
    private final Supplier<Player> duelPlayerSupplier;
    private final Supplier<Player> allyPlayerSupplier;
    private final Consumer<String> bossWinEnder;

    BossDuelPlayerEventService(DeadCyclePlugin plugin,
                               BossDuelContext context,
                               BossDuelAssistService assistService,
                               BossDuelTargetingService targetingService,
                               BossDuelNarrationService narrationService,
                               BossDuelArenaService arenaService,
                               int duelRadius,
                               Map<UUID, Long> warnCooldown,
                               Predicate<UUID> duelPlayerChecker,
                               Supplier<Player> duelPlayerSupplier,
                               Supplier<Player> allyPlayerSupplier,
                               Consumer<String> bossWinEnder) {
        this.plugin = plugin;
        this.context = context;
        this.assistService = assistService;
        this.targetingService = targetingService;
        this.narrationService = narrationService;
        this.arenaService = arenaService;
        this.duelRadius = duelRadius;
        this.warnCooldown = warnCooldown;
        this.duelPlayerChecker = duelPlayerChecker;
        this.duelPlayerSupplier = duelPlayerSupplier;
        this.allyPlayerSupplier = allyPlayerSupplier;
        this.bossWinEnder = bossWinEnder;
    }

    /**
     * Runs in a fixed order. The active flag goes off first, so every handler and a pending death
     * check stop reacting. Tasks are cancelled before the arena is restored. The stage stays END
     * during cleanup and becomes NONE only at the very end.
     */
    void endDuel(String reason,
                 Supplier<Zombie> bossSupplier,
                 Runnable stopAdaptationCheck,
                 Runnable clearSkillAdaptationData,
                 Runnable resetCombatModeFlags,
                 Runnable resetHelpItemGiven,
                 BukkitTask freezeTask,
                 BukkitTask lookTask,
                 BukkitTask barrierTask,
                 BukkitTask targetTask,
                 BukkitTask mobilityTask,
                 BukkitTask bossClampTask,
                 BukkitTask zombieCleanerTask,
                 BukkitTask phaseTask,
                 BukkitTask regenTask,
                 BukkitTask bossBarTask,
                 BukkitTask helpItemTask) {
        context.setActive(false);
        context.setStage(BossDuelManager.Stage.END);

        cancelDuelTasks(
                freezeTask,
                lookTask,
                barrierTask,
                targetTask,
                mobilityTask,
                bossClampTask,
                zombieCleanerTask,
                phaseTask,
                regenTask,
                bossBarTask,
                helpItemTask
        );
        stopAdaptationCheck.run();

        arenaService.restoreArena();
        resetHelpItemGiven.run();

        // The ally UUID is copied before resetAssistAndWarnState clears the assist service.
        // Without the copy, the ally could not be teleported back below.
        UUID allyIdSnapshot = assistService.getAllyPlayerUuid();
        resetAssistAndWarnState();

        // Adaptation data is wiped only for "boss_dead" or "all_players_dead", compared without
        // case. For example, "quit" or "teleport" keep it.
        if (shouldClearAdaptationOnEnd(reason)) {
            clearSkillAdaptationData.run();
        }

        Zombie boss = bossSupplier.get();
        if (boss != null && !boss.isDead()) {
            boss.setVelocity(new Vector(0, 0, 0));
            boss.remove();
        }

        // The duel player UUID is read here because the context fields are nulled a few steps
        // later.
        Player duelPlayer = context.getDuelPlayerUuid() != null ? Bukkit.getPlayer(context.getDuelPlayerUuid()) : null;
        Player allyPlayer = allyIdSnapshot != null ? Bukkit.getPlayer(allyIdSnapshot) : null;

        teleportParticipantBack(duelPlayer);
        teleportParticipantBack(allyPlayer);

        // These fields are cleared only after the teleports, because teleportParticipantBack may
        // use lastInsideLocation when no base center exists.
        context.setDuelCenter(null);
        context.setDuelPlayerUuid(null);
        context.setBossUuid(null);
        context.setLastInsideLocation(null);

        resetCombatModeFlags.run();
        context.setStage(BossDuelManager.Stage.NONE);
    }

    void onMove(PlayerMoveEvent e) {
        Location center = context.getDuelCenter();
        if (!context.isActive() || center == null) {
            return;
        }

        Player p = e.getPlayer();

        // While frozen, a duel player's move with any change of position is undone by sending them
        // back to the origin. A pure head turn has a squared distance of 0.0 and passes.
        if (context.getStage() == BossDuelManager.Stage.FREEZE
                && isDuelPlayer(p.getUniqueId())
                && e.getTo() != null && e.getFrom().distanceSquared(e.getTo()) > 0.0) {
            e.setTo(e.getFrom());
            return;
        }

        if (isDuelPlayer(p.getUniqueId())) {
            handleDuelPlayerMove(e, p, center);
            return;
        }

        handleOutsiderMove(e, p, center);
    }

    /**
     * The checks run in order, and any one can let the teleport pass. These are: spectators, an
     * arena-exit teleport the boss duel consumes, this service's own teleports, and the INIT and
     * FREEZE stages. Only after those do ender pearl and plugin causes get their own handling.
     */
    void onTeleport(PlayerTeleportEvent e) {
        if (!context.isActive()) {
            return;
        }

        Player player = e.getPlayer();
        if (!isDuelPlayer(player.getUniqueId())) {
            return;
        }

        if (player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        if (plugin.bossDuel() != null && plugin.bossDuel().consumeArenaExitTeleport(player.getUniqueId())) {
            return;
        }

        if (context.isInternalTeleport()) {
            return;
        }

        if (context.getStage() == BossDuelManager.Stage.INIT || context.getStage() == BossDuelManager.Stage.FREEZE) {
            return;
        }

        if (e.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            handleEnderPearlTeleport(e, player);
            return;
        }

        if (e.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) {
            handlePluginTeleport(e, player);
            return;
        }

        // Any other cause ends the duel with reason "teleport", for example a command or a portal.
        bossWinEnder.accept("teleport");
    }

    void onQuit(PlayerQuitEvent e) {
        if (!context.isActive()) {
            return;
        }
        if (!isDuelPlayer(e.getPlayer().getUniqueId())) {
            return;
        }
        bossWinEnder.accept("quit");
    }

    /**
     * The arena check runs 2 ticks after the death. It tests active again, since the duel may have
     * ended in between.
     */
    void onPlayerDeath(PlayerDeathEvent e) {
        if (!context.isActive()) {
            return;
        }
        if (!isDuelPlayer(e.getEntity().getUniqueId())) {
            return;
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!context.isActive()) {
                return;
            }

            int aliveInArena = countAlivePlayersInArena();
            if (aliveInArena == 0) {
                bossWinEnder.accept("all_players_dead");

                int duelDay = context.getDuelDay();
                // When every participant dies on duel day 10 or later, the night is also ended
                // early.
                if (duelDay >= 10 && plugin.phase() != null) {
                    plugin.phase().endNightEarly();
                }
            }
        }, 2L);
    }

    private void handleDuelPlayerMove(PlayerMoveEvent e, Player p, Location center) {
        if (p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        if (e.getTo() == null) {
            return;
        }
        if (!BossDuelArenaHelper.sameWorld(center, e.getTo())) {
            return;
        }
        // Moves use a margin of 0.0, while teleport checks use -1.0. Only the main duel player
        // refreshes the return point; an ally who passes isDuelPlayer does not.
        if (BossDuelArenaHelper.isInside(center, e.getTo(), duelRadius, 0.0)) {
            if (context.getDuelPlayerUuid() != null && context.getDuelPlayerUuid().equals(p.getUniqueId())) {
                context.setLastInsideLocation(e.getTo().clone());
            }
            return;
        }

        // If fallbackInside returns null, the move is left as it is.
        Location back = BossDuelArenaHelper.fallbackInside(context.getLastInsideLocation(), center);
        if (back == null) {
            return;
        }
        teleportWithInternalFlag(p, back);
        p.sendMessage("§cТы не можешь покинуть арену дуэли!");
    }

    private void handleOutsiderMove(PlayerMoveEvent e, Player p, Location center) {
        if (p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        if (e.getTo() == null || !BossDuelArenaHelper.sameWorld(center, e.getTo())) {
            return;
        }
        if (!BossDuelArenaHelper.isInside(center, e.getTo(), duelRadius, 0.0)) {
            return;
        }

        // Counts the filled slots, not the bodies in the zone: one for the main duel player and
        // one for a current ally.
        int playersInZone = 0;
        if (context.getDuelPlayerUuid() != null) {
            playersInZone++;
        }
        if (assistService.hasAlly()) {
            playersInZone++;
        }

        // With both slots filled, the intruder is moved to duelRadius + 2 from the center, in the
        // direction of its destination, at the same Y. For example, a radius of 30 puts it 32
        // blocks out.
        if (playersInZone >= 2) {
            Location out = BossDuelArenaHelper.edgePoint(center, e.getTo(), duelRadius + 2);
            if (out == null) {
                return;
            }
            out.setY(e.getTo().getY());
            teleportWithInternalFlag(p, out);

            long now = System.currentTimeMillis();
            long last = warnCooldown.getOrDefault(p.getUniqueId(), 0L);
            // Throttles the warning. A player pushed out again 2000 ms after the last message is
            // moved but gets no new message.
            if (now - last > 3000L) {
                p.sendMessage("§cДуэль уже идёт 1 на 2. Не вмешивайся.");
                warnCooldown.put(p.getUniqueId(), now);
            }
            return;
        }

        // The first outsider who enters while the ally slot is free becomes the ally. The main
        // duel player is excluded by UUID.
        if (!assistService.hasAlly() && !p.getUniqueId().equals(context.getDuelPlayerUuid())) {
            assistService.setAlly(p);
            p.sendMessage("§eТы вошёл в дуэль как помощник!");
        }
    }

    private void handleEnderPearlTeleport(PlayerTeleportEvent e, Player player) {
        Location center = context.getDuelCenter();
        Location to = e.getTo();

        // A pearl that lands in another world, or has no destination, is cancelled. The player is
        // then sent to the fallback point if there is one.
        if (to == null || !BossDuelArenaHelper.sameWorld(center, to)) {
            e.setCancelled(true);
            Location safe = BossDuelArenaHelper.fallbackInside(context.getLastInsideLocation(), center);
            if (safe != null) {
                // Uses cause PLUGIN. The internal flag is raised first, so the onTeleport this
                // fires returns early and does not reach handlePluginTeleport.
                teleportWithInternalFlag(player, safe, PlayerTeleportEvent.TeleportCause.PLUGIN);
            }
            player.sendMessage("§cЭндер-перл не может вывести тебя за пределы арены.");
            return;
        }

        if (!BossDuelArenaHelper.isInside(center, to, duelRadius, -1.0)) {
            e.setCancelled(true);
            // Takes the horizontal direction from the center to the pearl's landing spot. If the
            // pearl lands almost straight above the center, the player's facing is used instead,
            // and then +X.
            Vector dir = to.toVector().subtract(center.toVector()).setY(0.0);
            if (dir.lengthSquared() < 0.0001) {
                dir = player.getLocation().getDirection().setY(0.0);
            }
            if (dir.lengthSquared() < 0.0001) {
                dir = new Vector(1, 0, 0);
            }
            // Puts the player on the same line, 1.5 blocks inside the radius. For example, a
            // radius of 20 gives 18.5 blocks from the center. The Y is the higher of the player's
            // Y and the center's Y.
            Location safe = center.clone().add(dir.normalize().multiply(duelRadius - 1.5));
            safe.setY(Math.max(player.getLocation().getY(), center.getY()));
            teleportWithInternalFlag(player, safe, PlayerTeleportEvent.TeleportCause.PLUGIN);
            player.sendMessage("§cЭндер-перл не может вывести тебя за пределы арены.");
        }
    }

    private void handlePluginTeleport(PlayerTeleportEvent e, Player player) {
        Location center = context.getDuelCenter();
        Location to = e.getTo();
        // Skill or plugin teleports are held to the same rules. The destination must be in the
        // same world and inside the arena with the -1.0 margin, or the teleport is cancelled.
        if (to == null
                || !BossDuelArenaHelper.sameWorld(center, to)
                || !BossDuelArenaHelper.isInside(center, to, duelRadius, -1.0)) {
            e.setCancelled(true);
            Location safe = BossDuelArenaHelper.fallbackInside(context.getLastInsideLocation(), center);
            if (safe != null) {
                teleportWithInternalFlag(player, safe, PlayerTeleportEvent.TeleportCause.PLUGIN);
            }
            player.sendMessage("§cНавыком нельзя телепортироваться за пределы арены.");
            return;
        }

        // An accepted plugin teleport inside the arena becomes the new return point, but only for
        // the main duel player.
        if (context.getDuelPlayerUuid() != null && context.getDuelPlayerUuid().equals(player.getUniqueId())) {
            context.setLastInsideLocation(to.clone());
        }
    }

    /**
     * The flag is raised before teleporting because Bukkit fires PlayerTeleportEvent during
     * teleport() itself. It is cleared 2 ticks later rather than right away.
     */
    private void teleportWithInternalFlag(Player player, Location target) {
        if (player == null || target == null) {
            return;
        }
        context.setInternalTeleport(true);
        player.teleport(target);
        Bukkit.getScheduler().runTaskLater(plugin, () -> context.setInternalTeleport(false), 2L);
    }

    /**
     * Same as the overload above, except the teleport cause is passed on to the player.teleport
     * call.
     */
    private void teleportWithInternalFlag(Player player, Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (player == null || target == null) {
            return;
        }
        context.setInternalTeleport(true);
        player.teleport(target, cause);
        Bukkit.getScheduler().runTaskLater(plugin, () -> context.setInternalTeleport(false), 2L);
    }

    /**
     * Returns 0 to 2. A participant counts only if online, alive and not a spectator, so a main
     * player who died and respawned as a spectator no longer counts.
     */
    private int countAlivePlayersInArena() {
        int count = 0;
        Player main = duelPlayerSupplier.get();
        if (main != null && main.isOnline() && !main.isDead() && main.getGameMode() != GameMode.SPECTATOR) {
            count++;
        }
        Player ally = allyPlayerSupplier.get();
        if (ally != null && ally.isOnline() && !ally.isDead() && ally.getGameMode() != GameMode.SPECTATOR) {
            count++;
        }
        return count;
    }

    /**
     * Null tasks are skipped. The assist check is stopped here as well, alongside the scheduled
     * tasks.
     */
    private void cancelDuelTasks(BukkitTask freezeTask,
                                 BukkitTask lookTask,
                                 BukkitTask barrierTask,
                                 BukkitTask targetTask,
                                 BukkitTask mobilityTask,
                                 BukkitTask bossClampTask,
                                 BukkitTask zombieCleanerTask,
                                 BukkitTask phaseTask,
                                 BukkitTask regenTask,
                                 BukkitTask bossBarTask,
                                 BukkitTask helpItemTask) {
        cancelTask(freezeTask);
        cancelTask(lookTask);
        cancelTask(barrierTask);
        cancelTask(targetTask);
        cancelTask(mobilityTask);
        cancelTask(bossClampTask);
        cancelTask(zombieCleanerTask);
        cancelTask(phaseTask);
        cancelTask(regenTask);
        cancelTask(bossBarTask);
        cancelTask(helpItemTask);
        assistService.stopAssistCheck();
    }

    /**
     * Empties the warnCooldown map shared with the caller, along with the assist, focus and
     * narration state.
     */
    private void resetAssistAndWarnState() {
        assistService.clearForEnd();
        targetingService.resetFocus();
        narrationService.resetAdaptationCounterCooldown();
        warnCooldown.clear();
    }

    /**
     * Sends a participant to the base center when the base exists. Otherwise it uses the last
     * inside location, and if neither exists the player is not moved.
     */
    private void teleportParticipantBack(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        Location baseLocation = plugin.base() != null ? plugin.base().getCenter() : null;
        if (baseLocation != null) {
            player.teleport(baseLocation);
        } else if (context.getLastInsideLocation() != null) {
            player.teleport(context.getLastInsideLocation());
        }
    }

    private static boolean shouldClearAdaptationOnEnd(String reason) {
        return "boss_dead".equalsIgnoreCase(reason) || "all_players_dead".equalsIgnoreCase(reason);
    }

    private static void cancelTask(BukkitTask task) {
        if (task != null) {
            task.cancel();
        }
    }
    /**
     * A null UUID is never a duel player, so the predicate never receives null.
     */
    private boolean isDuelPlayer(UUID playerUuid) {
        return playerUuid != null && duelPlayerChecker.test(playerUuid);
    }
}
