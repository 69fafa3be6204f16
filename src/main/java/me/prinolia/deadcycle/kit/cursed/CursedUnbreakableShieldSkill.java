/*
 * A cursed-kit skill that, once activated, cancels all damage to the player while they keep
 * sneaking with the skill item in either hand, for a time that grows with their opened limiter
 * level up to a configured cap. activate records an expiry time and starts a repeating sync task
 * that ends the shield when the player leaves, dies, runs out of time or stops channeling, and
 * otherwise draws particles. onDamage reads the same expiry through isShieldActive. Both
 * per-player maps are cleared together through deactivateShield, which death, quit, expiry and
 * reset all use.
 */
package me.prinolia.deadcycle.kit.cursed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class CursedUnbreakableShieldSkill implements Skill, Listener {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Wall-clock expiry in milliseconds per player; a missing entry, read as 0, means no shield.
     */
    private final Map<UUID, Long> activeUntilMs = new HashMap<>();
    /**
     * Scheduler task id of each player's channel loop, kept so a new activation or any
     * deactivation can cancel it.
     */
    private final Map<UUID, Integer> activeTaskIds = new HashMap<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double durationSecondsBase;
    private double durationSecondsPerLimiter;
    private double durationSecondsMax;

    public CursedUnbreakableShieldSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Each value has a floor, and the duration cap is floored at the base, so the cap can never
     * cut the duration below the base.
     */
    private void loadConfig() {
        manaCost = Math.max(1, plugin.getConfig().getInt("skills.cursed.unbreakable_shield.xp_cost", 30));
        cooldownMs = Math.max(900L, plugin.getConfig().getLong("skills.cursed.unbreakable_shield.cooldown_ms", 18000L));
        cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.cursed.unbreakable_shield.cooldown_reduce_per_level_ms", 160L));
        minCooldownMs = Math.max(1600L, plugin.getConfig().getLong("skills.cursed.unbreakable_shield.cooldown_min_ms", 9000L));
        durationSecondsBase = Math.max(0.4, plugin.getConfig().getDouble("skills.cursed.unbreakable_shield.duration_seconds_base", 1.8));
        durationSecondsPerLimiter = Math.max(0.0, plugin.getConfig().getDouble("skills.cursed.unbreakable_shield.duration_seconds_per_limiter", 0.35));
        durationSecondsMax = Math.max(durationSecondsBase, plugin.getConfig().getDouble("skills.cursed.unbreakable_shield.duration_seconds_max", 4.2));
    }

    @Override
    public String getId() {
        return "cursed_unbreakable_shield";
    }

    @Override
    public String getDisplayName() {
        return "§bНе сокрушимый щит";
    }

    @Override
    public double getManaCost(Player player) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player player) {
        int level = plugin.progress().getKitLevel(player.getUniqueId(), KitManager.Kit.CURSED);
        // Level 1 or lower gets no reduction. With defaults, level 20 gives 18000 - 19*160 = 14960
        // ms, and level 60 gives 8560 ms, which is raised to the 9000 ms minimum.
        long reduced = cooldownMs - (Math.max(0, level - 1) * cooldownReducePerLevelMs);
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(player.getUniqueId()) != KitManager.Kit.CURSED) {
            return false;
        }
        if (isShieldActive(player.getUniqueId())) {
            return false;
        }
        return CursedLimiterSkill.hasEnoughSkillMana(player, manaCost);
    }

    @Override
    public String getErrorMessage(Player player) {
        // Checks run in the same order as canUse, so the message matches the first failing
        // condition; null means the skill is usable.
        if (player == null || !player.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(player.getUniqueId()) != KitManager.Kit.CURSED) {
            return "§cЭтот навык доступен только киту Проклятый богами.";
        }
        if (isShieldActive(player.getUniqueId())) {
            return "§cНе сокрушимый щит уже активен.";
        }
        if (!CursedLimiterSkill.hasEnoughSkillMana(player, manaCost)) {
            return CursedLimiterSkill.getManaErrorMessage(player, manaCost);
        }
        return null;
    }

    @Override
    public void activate(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        UUID playerId = player.getUniqueId();
        int limiter = CursedLimiterSkill.getOpenedLimiter(playerId);
        // With defaults, limiter 3 gives 1.8 + 1.05 = 2.85 s, and limiter 8 gives 4.6 s, which is
        // capped to 4.2 s.
        double seconds = Math.min(durationSecondsMax, durationSecondsBase + (limiter * durationSecondsPerLimiter));
        long until = System.currentTimeMillis() + (long) (seconds * 1000.0);
        // The loop and onDamage both read this expiry, so it is recorded before the loop starts.
        activeUntilMs.put(playerId, until);

        // Cancels any earlier loop for this player so that two loops never run at once.
        stopActiveTask(playerId);
        // The shield lasts only while the player keeps sneaking with the skill item in hand.
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // The player is looked up by UUID on every run instead of holding on to the Player
            // object.
            Player live = Bukkit.getPlayer(playerId);
            if (live == null || !live.isOnline() || live.isDead()) {
                deactivateShield(playerId);
                return;
            }
            if (!isShieldActive(playerId)) {
                deactivateShield(playerId);
                return;
            }
            if (!isHoldingShieldChannel(live)) {
                deactivateShield(playerId);
                return;
            }
            // limiter is captured at activation, so the visuals keep that level for the whole
            // shield.
            spawnShieldFx(live, limiter);
        }, 0L, 2L);
        activeTaskIds.put(playerId, taskId);

        player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.1f, 0.9f);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.7f, 0.8f);
        player.sendActionBar(Component.text("Не сокрушимый щит: держи Shift (макс " + String.format("%.1f", seconds) + "с)"));

        // The boss duel hook may be absent, and it is only notified when present.
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(player, getId());
        }

        // The cooldown starts at activation, not when the shield ends.
        long cooldown = getCooldownMs(player);
        skillManager.setCooldown(playerId, getId(), System.currentTimeMillis() + cooldown);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player player)) {
            return;
        }
        UUID playerId = player.getUniqueId();
        // Protection applies only while the player is still on the cursed kit.
        if (plugin.kit().getKit(playerId) != KitManager.Kit.CURSED) {
            return;
        }
        if (!isShieldActive(playerId)) {
            return;
        }

        // Every damage cause is cancelled, not only attacks.
        e.setCancelled(true);
        // Keeps at least 10 ticks of invulnerability without shortening a longer one already
        // running.
        player.setNoDamageTicks(Math.max(player.getNoDamageTicks(), 10));
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        deactivateShield(e.getEntity().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        deactivateShield(e.getPlayer().getUniqueId());
    }

    /**
     * Besides answering, this clears an expired shield and its loop as a side effect.
     */
    private boolean isShieldActive(UUID playerId) {
        long until = activeUntilMs.getOrDefault(playerId, 0L);
        if (until <= 0L) {
            return false;
        }
        if (System.currentTimeMillis() > until) {
            deactivateShield(playerId);
            return false;
        }
        return true;
    }

    /**
     * The skill item counts in either the main hand or the off hand, but only while sneaking.
     */
    private boolean isHoldingShieldChannel(Player player) {
        if (player == null) {
            return false;
        }
        if (!player.isSneaking()) {
            return false;
        }
        String mainSkill = plugin.kit().getSkillIdFromItem(player.getInventory().getItemInMainHand());
        String offSkill = plugin.kit().getSkillIdFromItem(player.getInventory().getItemInOffHand());
        return getId().equals(mainSkill) || getId().equals(offSkill);
    }

    /**
     * Works even when the player has no entries, so death, quit and repeated calls need no checks
     * first.
     */
    private void deactivateShield(UUID playerId) {
        activeUntilMs.remove(playerId);
        stopActiveTask(playerId);
    }

    /**
     * The loop calls this through deactivateShield, so a running task cancels itself this way.
     */
    private void stopActiveTask(UUID playerId) {
        Integer taskId = activeTaskIds.remove(playerId);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Limiter 0 gives radius 0.55, 16 blue particles of size 1.2, no red ring and 6 end rods.
     * Limiter 4 gives radius 0.95, 28 blue, 22 red and 10 end rods.
     */
    private void spawnShieldFx(Player player, int limiter) {
        Location center = player.getLocation().clone().add(0.0, 1.0, 0.0);
        float radius = (float) (0.55 + (limiter * 0.1));
        player.getWorld().spawnParticle(
            Particle.DUST,
            center,
            16 + (limiter * 3),
            radius,
            0.55,
            radius,
            0.0,
            new Particle.DustOptions(Color.fromRGB(82, 189, 255), 1.2f + (limiter * 0.08f))
        );
        if (limiter > 0) {
            player.getWorld().spawnParticle(
                Particle.DUST,
                center,
                10 + (limiter * 3),
                radius * 0.8,
                0.5,
                radius * 0.8,
                0.0,
                new Particle.DustOptions(Color.fromRGB(235, 30, 45), 1.1f + (limiter * 0.1f))
            );
        }
        player.getWorld().spawnParticle(Particle.END_ROD, center, 6 + limiter, 0.35, 0.45, 0.35, 0.01);
    }

    @Override
    public void reset() {
        // Iterates over a copy because deactivateShield removes keys from activeTaskIds during the
        // loop.
        for (UUID playerId : new ArrayList<>(activeTaskIds.keySet())) {
            deactivateShield(playerId);
        }
        // Also drops expiry entries that no longer have a task.
        activeUntilMs.clear();
        // Config is reloaded only after every shield has stopped, so new values apply to later
        // activations.
        loadConfig();
    }
}
