/*
 * Implements a timed parry for the SPECTRE kit. Activation stores a per-player deadline in
 * activeUntilMs, starts the cooldown and schedules an expiry task. The damage listener takes that
 * deadline on the first hit received inside the window, cancels the hit, and, if the attacker is
 * an allowed target, teleports the player behind it and strikes back. The map is the state shared
 * by activate, the scheduled task, onDamaged, canUse, getErrorMessage and onQuit. Config values
 * are read at construction and again on reset.
 */
package me.prinolia.deadcycle.kit.spectre;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SpectreReversalSkill implements Skill, Listener {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;

    /**
     * Player id to wall-clock deadline in milliseconds for an open parry window; while an entry
     * exists, canUse refuses a new activation.
     */
    private final Map<UUID, Long> activeUntilMs = new HashMap<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int windowTicks;
    private double counterDamageBase;
    private double counterDamagePerLevel;

    public SpectreReversalSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Each value is clamped to a floor, so a bad config cannot give a cost below 1, a cooldown
     * under one second, or a window shorter than 4 ticks; for example window_ticks 2 becomes 4.
     */
    private void loadConfig() {
        manaCost = Math.max(1, plugin.getConfig().getInt("skills.spectre.reversal.xp_cost", 18));
        cooldownMs = Math.max(1000L, plugin.getConfig().getLong("skills.spectre.reversal.cooldown_ms", 13000L));
        cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.spectre.reversal.cooldown_reduce_per_level_ms", 140L));
        minCooldownMs = Math.max(3000L, plugin.getConfig().getLong("skills.spectre.reversal.cooldown_min_ms", 7000L));
        windowTicks = Math.max(4, plugin.getConfig().getInt("skills.spectre.reversal.window_ticks", 18));
        counterDamageBase = Math.max(0.5, plugin.getConfig().getDouble("skills.spectre.reversal.counter_damage_base", 8.0));
        counterDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.spectre.reversal.counter_damage_per_level", 0.6));
    }

    @Override
    public String getId() { return "spectre_reversal"; }

    @Override
    public String getDisplayName() { return "§dРеверс Клинка"; }

    @Override
    public double getManaCost(Player p) { return manaCost; }

    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getSpectreLevel(p.getUniqueId());
        // Cooldown shrinks by a fixed step for each level above 1; with defaults, level 11 gives
        // 13000 - 10*140 = 11600 ms, while level 50 gives 6140 and is raised to the 7000 ms
        // minimum.
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        // Checks run in the same order as getErrorMessage, so a null message there matches a true
        // result here; mana is compared against the experience level.
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.SPECTRE) return false;
        if (activeUntilMs.containsKey(p.getUniqueId())) return false;
        return p.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.SPECTRE) {
            return "§cЭтот навык доступен только киту Теневой Каратель.";
        }
        if (activeUntilMs.containsKey(p.getUniqueId())) {
            return "§cПарирование уже активно.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;

        UUID playerId = p.getUniqueId();
        // Ticks become milliseconds at 50 ms per tick, so the default 18 ticks gives a 900 ms
        // window.
        long until = System.currentTimeMillis() + Math.max(1, windowTicks) * 50L;
        activeUntilMs.put(playerId, until);

        Location fx = p.getLocation().clone().add(0.0, 1.0, 0.0);
        p.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, fx, 14, 0.24, 0.30, 0.24, 0.02);
        p.getWorld().spawnParticle(Particle.ENCHANT, fx, 18, 0.30, 0.45, 0.30, 0.05);
        p.getWorld().playSound(p.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.0f, 1.35f);
        p.sendActionBar(Component.text("Реверс клинка: окно парирования"));

        // The expiry task fires one tick after the window length and only plays the failure
        // feedback if the window was never consumed by a hit.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Only expire the window opened by this activation
            Long current = activeUntilMs.get(playerId);
            // Comparing against this activation's deadline keeps a late task from closing a newer
            // window opened after a re-activation.
            if (current == null || current != until) return;
            activeUntilMs.remove(playerId);

            Player online = Bukkit.getPlayer(playerId);
            // The entry is already removed above even when the player has left or died, so the map
            // keeps nothing for them.
            if (online == null || !online.isOnline() || online.isDead()) return;

            Location failFx = online.getLocation().clone().add(0.0, 1.0, 0.0);
            online.getWorld().spawnParticle(Particle.SMOKE, failFx, 14, 0.20, 0.25, 0.20, 0.02);
            online.getWorld().playSound(failFx, Sound.BLOCK_FIRE_EXTINGUISH, 0.9f, 1.0f);
            online.sendActionBar(Component.text("Реверс клинка: без контратаки"));
        }, Math.max(1, windowTicks) + 1L);

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }
        // The cooldown starts at activation, so the parry window runs inside the cooldown rather
        // than after it.
        skillManager.setCooldown(playerId, getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    @EventHandler
    public void onDamaged(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player player)) return;
        UUID playerId = player.getUniqueId();

        // A missing entry reads as 0, meaning no window; a passed deadline is removed here because
        // the expiry task may not have run yet.
        long until = activeUntilMs.getOrDefault(playerId, 0L);
        if (until <= 0L) return;
        long now = System.currentTimeMillis();
        if (now > until) {
            activeUntilMs.remove(playerId);
            return;
        }
        // Losing the kit while the window is open drops the window without parrying.
        if (plugin.kit().getKit(playerId) != KitManager.Kit.SPECTRE) {
            activeUntilMs.remove(playerId);
            return;
        }

        // Removing the entry first means only the first hit inside the window is parried; the hit
        // is cancelled even when no counter follows.
        activeUntilMs.remove(playerId);
        e.setCancelled(true);

        LivingEntity attacker = resolveAttacker(e.getDamager());
        // When there is no living attacker or the attacker is refused, the hit is only absorbed,
        // with sound and a message.
        if (!isValidTarget(player, attacker) || attacker == null) {
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.9f, 1.40f);
            player.sendActionBar(Component.text("Парирование: удар погашен"));
            return;
        }

        int level = plugin.progress().getSpectreLevel(playerId);
        // Counter damage grows for each level above 1; with defaults, level 6 gives 8.0 + 5*0.6 =
        // 11.0.
        double damage = counterDamageBase + Math.max(0, level - 1) * counterDamagePerLevel;

        Location tp = attacker.getLocation().clone();
        // The target spot is 1.15 blocks opposite the attacker's horizontal facing, which is
        // behind it. When that facing is almost vertical, the player's facing is used, then +Z, so
        // normalize never gets a zero vector.
        Vector backward = attacker.getLocation().getDirection().setY(0.0);
        if (backward.lengthSquared() < 0.0001) {
            backward = player.getLocation().getDirection().setY(0.0);
        }
        if (backward.lengthSquared() < 0.0001) {
            backward = new Vector(0, 0, 1);
        }
        tp.subtract(backward.normalize().multiply(1.15));
        // Feet are set just above the attacker's own height, so the check below tests the feet and
        // head blocks at that level.
        tp.setY(attacker.getLocation().getY() + 0.05);
        // With a wall behind the attacker the player stays in place instead of landing inside it.
        if (!tp.getBlock().getType().isSolid() && !tp.clone().add(0.0, 1.0, 0.0).getBlock().getType().isSolid()) {
            player.teleport(tp);
        }
        // Fall distance is cleared whether or not the teleport happened.
        player.setFallDistance(0.0f);

        attacker.damage(damage, player);
        attacker.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 44, 0, true, false, true));
        attacker.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 28, 1, true, false, true));
        // The attacker keeps a quarter of its velocity and is pushed along the player's look
        // direction with a fixed 0.15 upward lift.
        attacker.setVelocity(attacker.getVelocity().multiply(0.25).add(player.getLocation().getDirection().multiply(0.40).setY(0.15)));

        // Effects are placed at about mid-height, but never lower than 0.8 blocks for short mobs.
        Location fx = attacker.getLocation().clone().add(0.0, Math.max(0.8, attacker.getHeight() * 0.55), 0.0);
        attacker.getWorld().spawnParticle(Particle.SWEEP_ATTACK, fx, 4, 0.22, 0.18, 0.22, 0.01);
        attacker.getWorld().spawnParticle(Particle.CRIT, fx, 28, 0.26, 0.24, 0.26, 0.08);
        attacker.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, fx, 16, 0.25, 0.25, 0.25, 0.02);
        attacker.getWorld().playSound(fx, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 0.80f);
        attacker.getWorld().playSound(fx, Sound.ITEM_SHIELD_BLOCK, 0.9f, 1.55f);
        player.sendActionBar(Component.text("Реверс клинка: контрудар"));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Clearing the entry on quit also makes any pending expiry task find null and return.
        activeUntilMs.remove(e.getPlayer().getUniqueId());
    }

    @Override
    public void reset() {
        loadConfig();
    }

    /**
     * A melee damager is used directly, and a projectile resolves to its living shooter; any other
     * source gives null.
     */
    private LivingEntity resolveAttacker(Entity damager) {
        if (damager instanceof LivingEntity living) return living;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof LivingEntity shooter) {
            return shooter;
        }
        return null;
    }

    /**
     * A player counts only if the duel system allows damage between the two players, or if both
     * are in the active boss duel; otherwise players are refused. Non-players count if they are a
     * Monster, a zombie with the boss mark, or an entity whose clone or summon mark equals 1.
     */
    private boolean isValidTarget(Player source, LivingEntity target) {
        if (source == null || target == null) return false;
        if (!target.isValid() || target.isDead()) return false;
        if (source.getUniqueId().equals(target.getUniqueId())) return false;

        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) return false;
            // An allowed duel is checked first and wins even while a boss duel is active.
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) {
                return true;
            }
            if (plugin.bossDuel() != null && plugin.bossDuel().isDuelActive()) {
                return plugin.bossDuel().isDuelPlayer(source.getUniqueId())
                    && plugin.bossDuel().isDuelPlayer(other.getUniqueId());
            }
            return false;
        }

        if (target instanceof Monster) return true;

        if (target instanceof Zombie zombie && plugin.bossDuel() != null) {
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == 1) return true;
        }
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == 1) return true;
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == 1) return true;
        }
        return false;
    }
}
