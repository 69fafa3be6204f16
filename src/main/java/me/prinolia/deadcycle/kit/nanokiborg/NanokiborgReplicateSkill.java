/*
 * Runs a held, channelled ability for the NANOKIBORG kit. Each activate call stamps the player's
 * latest input time and, if no channel is running, starts one repeating sync task for that player,
 * whose id is kept in channelTasks. Every run of the task rechecks the player, kit, held skill
 * item, input hold, robot limit and XP. On the first failed check it calls stopChannel, which
 * cancels the task and drops both map entries. Passing runs spend XP, add robots through the
 * plugin's nanorobot service and play particles and a sound. Repeated activate calls while holding
 * keep lastInputMs fresh, and reset stops every channel and rereads the config.
 */
package me.prinolia.deadcycle.kit.nanokiborg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * "Репликация Нанороботов":
 * Удержание способности (ПКМ / блок) тратит ману и каждый тик создает нанороботов.
 */
public class NanokiborgReplicateSkill implements Skill {

    private final DeadCyclePlugin plugin;
    /**
     * Maps a player UUID to the scheduler task id of the running channel; a key being present
     * means the player is channelling.
     */
    private final Map<UUID, Integer> channelTasks = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of the player's latest activate call, used for the release grace period.
     */
    private final Map<UUID, Long> lastInputMs = new ConcurrentHashMap<>();

    private int manaPerTick;
    private int robotsPerTick;
    private int tickInterval;
    private long holdGraceMs;

    public NanokiborgReplicateSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Reads the tuning values with lower bounds, so a zero or negative config entry cannot give a
     * free channel or a zero-tick period; hold_grace_ms is kept at 150 ms or more and defaults to
     * 300.
     */
    private void loadConfig() {
        this.manaPerTick = Math.max(1, plugin.getConfig().getInt("skills.nanokiborg.replicate.xp_cost", 2));
        this.robotsPerTick = Math.max(1, plugin.getConfig().getInt("skills.nanokiborg.replicate.robots_per_tick", 1));
        this.tickInterval = Math.max(1, plugin.getConfig().getInt("skills.nanokiborg.replicate.tick_interval", 4));
        this.holdGraceMs = Math.max(150L, plugin.getConfig().getLong("skills.nanokiborg.replicate.hold_grace_ms", 300L));
    }

    @Override public String getId() { return "nanokiborg_replicate"; }
    @Override public String getDisplayName() { return "§bРепликация Нанороботов"; }
    @Override public double getManaCost(Player p) { return 0.0; }
    @Override public long getCooldownMs(Player p) { return 0L; }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != me.prinolia.deadcycle.kit.KitManager.Kit.NANOKIBORG) return false;
        // An active channel passes even without XP, so repeated input during the hold still
        // reaches activate and refreshes the grace timer; XP is then checked on each run.
        if (channelTasks.containsKey(p.getUniqueId())) return true;
        return plugin.mana().hasXp(p, manaPerTick);
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != me.prinolia.deadcycle.kit.KitManager.Kit.NANOKIBORG)
            return "§cНавык доступен только Нанокиборгу.";
        if (!plugin.mana().hasXp(p, manaPerTick)) return "§cНедостаточно маны!";
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;
        UUID id = p.getUniqueId();
        // Stamped before the running-channel check, so a repeat call while channelling only
        // extends the hold.
        lastInputMs.put(id, System.currentTimeMillis());
        if (channelTasks.containsKey(id)) return;

        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            Player owner = Bukkit.getPlayer(id);
            if (owner == null || !owner.isOnline()) {
                stopChannel(id);
                return;
            }
            if (plugin.kit().getKit(id) != me.prinolia.deadcycle.kit.KitManager.Kit.NANOKIBORG) {
                stopChannel(id);
                return;
            }
            // Если ПКМ/блок не зажат, даём небольшую задержку (чтобы не проскакивали миллисекундные пропуски RAISED/блокировки)
            if (!owner.isHandRaised() && !owner.isBlocking()) {
                long last = lastInputMs.getOrDefault(id, 0L);
                // With the defaults (a 4-tick interval, about 200 ms at 20 ticks per second, and
                // 300 ms grace), one run without input survives and the next, roughly 400 ms after
                // the last input, stops the channel.
                if (System.currentTimeMillis() - last > holdGraceMs) {
                    stopChannel(id);
                    return;
                }
            }
            if (owner.getInventory() == null || owner.getInventory().getItemInMainHand() == null) {
                stopChannel(id);
                return;
            }
            String heldSkillId = plugin.kit().getSkillIdFromItem(owner.getInventory().getItemInMainHand());
            if (!getId().equals(heldSkillId)) {
                stopChannel(id);
                return;
            }
            // The limit is checked before XP is taken, so a player already at the cap pays nothing
            // for this run.
            if (plugin.nanorobot() != null && plugin.nanorobot().isAtMax(id)) {
                owner.sendActionBar(net.kyori.adventure.text.Component.text("Достигнут лимит нанороботов"));
                stopChannel(id);
                return;
            }
            // XP is charged per run here; canUse only checked it when the channel started.
            if (!plugin.mana().consumeXp(owner, manaPerTick)) {
                owner.sendActionBar(net.kyori.adventure.text.Component.text("Недостаточно маны"));
                stopChannel(id);
                return;
            }
            if (plugin.nanorobot() != null) {
                boolean changed = plugin.nanorobot().replicateForPlayer(id, robotsPerTick);
                if (!changed) {
                    owner.sendActionBar(net.kyori.adventure.text.Component.text("Достигнут лимит нанороботов"));
                    stopChannel(id);
                    return;
                }
            }
            Location fx = owner.getLocation().clone().add(0, 1.0, 0);
            owner.getWorld().spawnParticle(org.bukkit.Particle.WAX_ON, fx, 8, 0.2, 0.35, 0.2, 0.02);
            owner.getWorld().spawnParticle(org.bukkit.Particle.END_ROD, fx, 4, 0.15, 0.3, 0.15, 0.01);
            owner.getWorld().playSound(owner.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.35f, 1.6f);
        }, 0L, tickInterval);

        // Stored only after scheduling; stopChannel looks the id up here to cancel the task.
        channelTasks.put(id, taskId);
    }

    /**
     * Can be called repeatedly: a missing entry skips the cancel, and both maps are cleared either
     * way.
     */
    private void stopChannel(UUID id) {
        Integer taskId = channelTasks.remove(id);
        if (taskId != null) Bukkit.getScheduler().cancelTask(taskId);
        lastInputMs.remove(id);
    }

    @Override
    public void reset() {
        // The ConcurrentHashMap key iterator tolerates stopChannel removing keys during this loop.
        for (UUID id : channelTasks.keySet()) stopChannel(id);
        loadConfig();
    }
}
