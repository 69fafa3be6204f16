/*
 * Implements a frontal sweeping attack for the YINYANG kit that costs stored Yin energy and needs
 * a minimum experience level. Config values load at construction and on reset, each clamped to a
 * floor. activate spends the energy and computes one damage value, then scans nearby entities. It
 * keeps those YinYangCombatUtil accepts that lie within range, inside a forward cone and close
 * enough to the player's chest height. Each kept target takes damage, knockback, Weakness and
 * Slowness. Afterwards the method plays effects, shows the hit count, reports to the boss duel if
 * present and records the cooldown in SkillManager.
 */
package me.prinolia.deadcycle.kit.yinyang;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Yin-Yang kit skill: spends Yin energy on a sweeping strike against all valid targets in front of the player.
 */
public class YinYangYinCleaveSkill implements Skill {

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double range;
    private double hitRadius;
    private double damageBase;
    private double damagePerLevel;
    private int yinEnergyRequired;

    public YinYangYinCleaveSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Missing keys use the defaults, then Math.max floors each value, so a minimum cooldown is at
     * least 3000 ms and the energy cost at least 10.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.yinyang.yin_cleave.xp_cost", 18));
        this.cooldownMs = Math.max(1200L, plugin.getConfig().getLong("skills.yinyang.yin_cleave.cooldown_ms", 9000L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.yinyang.yin_cleave.cooldown_reduce_per_level_ms", 120L));
        this.minCooldownMs = Math.max(3000L, plugin.getConfig().getLong("skills.yinyang.yin_cleave.cooldown_min_ms", 5000L));
        this.range = Math.max(3.0, plugin.getConfig().getDouble("skills.yinyang.yin_cleave.range", 5.2));
        this.hitRadius = Math.max(1.0, plugin.getConfig().getDouble("skills.yinyang.yin_cleave.hit_radius", 1.35));
        this.damageBase = Math.max(0.6, plugin.getConfig().getDouble("skills.yinyang.yin_cleave.damage_base", 8.0));
        this.damagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.yinyang.yin_cleave.damage_per_level", 0.75));
        this.yinEnergyRequired = Math.max(10, plugin.getConfig().getInt("skills.yinyang.yin_cleave.energy_required", 38));
    }

    @Override
    public String getId() {
        return "yinyang_yin_cleave";
    }

    @Override
    public String getDisplayName() {
        return "§8Высвобождение Инь";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        // For example, level 20 gives 9000 - 19*120 = 6720 ms. From level 35 on, the result (9000
        // - 34*120 = 4920 at level 35) falls below the floor, and 5000 is used instead.
        int level = plugin.progress().getYinYangLevel(p.getUniqueId());
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        // Only reads the Yin amount; consumption happens in activate.
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG) {
            return false;
        }
        if (p.getLevel() < manaCost) {
            return false;
        }
        return YinYangFlowManager.getYin(p.getUniqueId()) >= yinEnergyRequired;
    }

    @Override
    public String getErrorMessage(Player p) {
        // Must stay in step with canUse; returns null when every check passes.
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG) {
            return "§cЭтот навык доступен только киту Инь-Ян.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        if (YinYangFlowManager.getYin(p.getUniqueId()) < yinEnergyRequired) {
            return "§cНедостаточно Инь-энергии! Нужно: " + yinEnergyRequired;
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }
        // Energy is taken first; on refusal nothing else happens and no cooldown is set.
        if (!YinYangFlowManager.consumeYin(p.getUniqueId(), yinEnergyRequired)) {
            p.sendMessage("§cНедостаточно Инь-энергии!");
            return;
        }

        int level = plugin.progress().getYinYangLevel(p.getUniqueId());
        boolean fusion = YinYangFlowManager.isFusionActive(p.getUniqueId());
        // One damage value is used for every target. Level 5 without fusion gives 8.0 + 4*0.75 =
        // 11.0, or 12.8 in fusion.
        double damage = damageBase + Math.max(0, level - 1) * damagePerLevel + (fusion ? 1.8 : 0.0);

        // Counts damaged targets only, for the action bar text.
        int hits = 0;
        // The player's chest height, used as the reference for the second distance check.
        Location origin = p.getLocation().clone().add(0, 1.0, 0);
        // The horizontal facing, which decides both the cone test and the knockback direction.
        Vector look = p.getLocation().getDirection().setY(0).normalize();
        if (look.lengthSquared() < 0.0001) {
            look = new Vector(0, 0, 1);
        }

        // The box reaches range horizontally and 2.6 blocks up and down. Its corners extend past
        // range, so the exact distance is tested below.
        for (Entity entity : p.getWorld().getNearbyEntities(p.getLocation(), range, 2.6, range)) {
            if (!(entity instanceof LivingEntity target) || !YinYangCombatUtil.isValidTarget(plugin, p, target)) {
                continue;
            }

            Vector toTarget = target.getLocation().toVector().subtract(p.getLocation().toVector());
            double distance = toTarget.length();
            // Drops targets beyond range, measured feet to feet, and any almost exactly at the
            // player's position, whose direction would be undefined.
            if (distance > range || distance < 0.1) {
                continue;
            }

            // Only targets inside the frontal cone are hit
            Vector dir = toTarget.clone().setY(0).normalize();
            // dot is the cosine of the horizontal angle between facing and target. The 0.25
            // threshold accepts about 75 degrees either side, a cone about 150 degrees wide.
            double dot = look.dot(dir);
            if (dot < 0.25) {
                continue;
            }

            // Measures from the player's chest to the target's mid-body, at least 0.8 up. A target
            // well above or below can fail here even when its feet were within range.
            Location check = target.getLocation().clone().add(0, Math.max(0.8, target.getHeight() * 0.5), 0);
            if (check.distanceSquared(origin) > range * range) {
                continue;
            }

            target.damage(damage, p);
            // Keeps 40% of the target's velocity and pushes it along look by 0.70, or 0.82 in
            // fusion, with a 0.16 lift.
            target.setVelocity(target.getVelocity().multiply(0.40).add(
                look.clone().multiply(0.70 + (fusion ? 0.12 : 0.0)).setY(0.16)
            ));
            // Durations are in ticks: Weakness lasts 44 ticks or 60 in fusion, Slowness 26 or 34,
            // both at amplifier 0.
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, fusion ? 60 : 44, 0, true, false, true));
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, fusion ? 34 : 26, 0, true, false, true));
            hits++;
        }

        // Effects play whether or not anything was hit.
        Location fx = p.getLocation().clone().add(0, 1.05, 0);
        p.getWorld().spawnParticle(Particle.SWEEP_ATTACK, fx, 8, 0.45, 0.20, 0.45, 0.02);
        p.getWorld().spawnParticle(Particle.SMOKE, fx, 30, 0.45, 0.30, 0.45, 0.03);
        p.getWorld().spawnParticle(Particle.DUST, fx, 18, 0.40, 0.25, 0.40,
            new Particle.DustOptions(Color.fromRGB(20, 20, 20), 1.28f));
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.1f, 0.85f);
        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.8f, 0.58f);

        // The count can be 0, since the energy is spent and the cooldown set even when no target
        // qualifies.
        p.sendActionBar(Component.text("Высвобождение Инь: целей " + hits));
        p.sendMessage(YinYangFlowManager.buildHud(p.getUniqueId()));

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }
        // Computed from the current level and stored as an absolute epoch-millisecond expiry.
        skillManager.setCooldown(p.getUniqueId(), getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    @Override
    public void reset() {
        // Re-reads config so reloaded values apply to later activations.
        loadConfig();
    }
}
