/*
 * Implements a dash-and-strike skill for players on the YINYANG kit, gated by experience level and
 * a stored Yang energy amount. Tuning values are read from the plugin config at construction and
 * again on reset, and each is clamped to a floor. canUse and getErrorMessage run the same checks
 * in the same order. activate spends the energy, launches the player along their flattened look
 * direction, hits the single target YinYangCombatUtil finds within strikeRange, and plays effects.
 * It then reports to the boss duel if one exists and stores the cooldown expiry in SkillManager;
 * fusion state boosts dash, speed, damage and slowness.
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
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Yin-Yang kit skill: spends Yang energy to dash forward and strike the nearest target in front.
 */
public class YinYangYangDriveSkill implements Skill {

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;

    /**
     * manaCost is compared against the player's experience level, not a separate mana pool.
     */
    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double dashStrength;
    private double strikeRange;
    private double strikeDamageBase;
    private double strikeDamagePerLevel;
    private int yangEnergyRequired;

    public YinYangYangDriveSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value takes its default when the key is absent, then Math.max raises it to a floor. A
     * cooldown_min_ms of 0 still yields 2500 ms, and energy_required is never below 10.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.yinyang.yang_drive.xp_cost", 17));
        this.cooldownMs = Math.max(1000L, plugin.getConfig().getLong("skills.yinyang.yang_drive.cooldown_ms", 8000L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.yinyang.yang_drive.cooldown_reduce_per_level_ms", 110L));
        this.minCooldownMs = Math.max(2500L, plugin.getConfig().getLong("skills.yinyang.yang_drive.cooldown_min_ms", 4600L));
        this.dashStrength = Math.max(0.8, plugin.getConfig().getDouble("skills.yinyang.yang_drive.dash_strength", 1.7));
        this.strikeRange = Math.max(2.5, plugin.getConfig().getDouble("skills.yinyang.yang_drive.strike_range", 6.8));
        this.strikeDamageBase = Math.max(0.4, plugin.getConfig().getDouble("skills.yinyang.yang_drive.strike_damage_base", 5.5));
        this.strikeDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.yinyang.yang_drive.strike_damage_per_level", 0.5));
        this.yangEnergyRequired = Math.max(10, plugin.getConfig().getInt("skills.yinyang.yang_drive.energy_required", 38));
    }

    @Override
    public String getId() {
        return "yinyang_yang_drive";
    }

    @Override
    public String getDisplayName() {
        return "§fВысвобождение Ян";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        // Each level past the first trims cooldownReducePerLevelMs off the base, floored at
        // minCooldownMs. With defaults, level 11 gives 8000 - 10*110 = 6900 ms, and level 32 would
        // give 4590, which is clamped to 4600. Levels 0 and 1 both get the full base.
        int level = plugin.progress().getYinYangLevel(p.getUniqueId());
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        // This only reads the Yang amount; the energy is actually spent in activate.
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG) {
            return false;
        }
        if (p.getLevel() < manaCost) {
            return false;
        }
        return YinYangFlowManager.getYang(p.getUniqueId()) >= yangEnergyRequired;
    }

    @Override
    public String getErrorMessage(Player p) {
        // Mirrors canUse check by check and returns null once all pass, so any change to canUse
        // needs a matching message here.
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG) {
            return "§cЭтот навык доступен только киту Инь-Ян.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        if (YinYangFlowManager.getYang(p.getUniqueId()) < yangEnergyRequired) {
            return "§cНедостаточно Ян-энергии! Нужно: " + yangEnergyRequired;
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }
        // Energy is spent before any effect; if consumeYang refuses, the method returns without
        // dashing or setting a cooldown.
        if (!YinYangFlowManager.consumeYang(p.getUniqueId(), yangEnergyRequired)) {
            p.sendMessage("§cНедостаточно Ян-энергии!");
            return;
        }

        int level = plugin.progress().getYinYangLevel(p.getUniqueId());
        boolean fusion = YinYangFlowManager.isFusionActive(p.getUniqueId());

        // The vertical part is dropped so the dash stays horizontal. Looking straight up or down
        // leaves a near-zero vector that cannot be normalized, so +Z is used instead.
        Vector dash = p.getLocation().getDirection().setY(0.0);
        if (dash.lengthSquared() < 0.0001) {
            dash = new Vector(0, 0, 1);
        }
        // With defaults the horizontal speed is 1.7, or 1.86 in fusion, always with a 0.2 lift.
        // Speed lasts 36 ticks at amplifier 1, or 50 ticks at amplifier 2 in fusion.
        p.setVelocity(dash.normalize().multiply(dashStrength + (fusion ? 0.16 : 0.0)).setY(0.2));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, fusion ? 50 : 36, fusion ? 2 : 1, true, false, true));

        // The lookup uses the player's position at activation, because setVelocity only moves the
        // player on later ticks.
        LivingEntity target = YinYangCombatUtil.findNearestFrontTarget(plugin, p, strikeRange);
        if (target != null) {
            // For example, level 5 with fusion gives 5.5 + 4*0.5 + 1.3 = 8.8.
            double damage = strikeDamageBase + Math.max(0, level - 1) * strikeDamagePerLevel + (fusion ? 1.3 : 0.0);
            target.damage(damage, p);
            // Keeps 42% of the target's current velocity and adds a 0.85 push along the player's
            // full look direction, with its vertical part replaced by 0.2.
            target.setVelocity(target.getVelocity().multiply(0.42).add(
                p.getLocation().getDirection().normalize().multiply(0.85).setY(0.2)
            ));
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, fusion ? 36 : 24, 0, true, false, true));

            // The effect point sits at 55% of the target's height, but never lower than 0.8 blocks
            // above its feet.
            Location hitFx = target.getLocation().clone().add(0, Math.max(0.8, target.getHeight() * 0.55), 0);
            target.getWorld().spawnParticle(Particle.CRIT, hitFx, 26, 0.28, 0.25, 0.28, 0.1);
            target.getWorld().spawnParticle(Particle.DUST, hitFx, 16, 0.26, 0.23, 0.26,
                new Particle.DustOptions(Color.fromRGB(246, 246, 246), 1.18f));
            target.getWorld().playSound(hitFx, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.35f);
        }

        Location fx = p.getLocation().clone().add(0, 1.0, 0);
        p.getWorld().spawnParticle(Particle.CLOUD, fx, 22, 0.30, 0.16, 0.30, 0.03);
        p.getWorld().spawnParticle(Particle.DUST, fx, 14, 0.28, 0.20, 0.28,
            new Particle.DustOptions(Color.fromRGB(250, 250, 250), 1.20f));
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.8f);

        p.sendActionBar(Component.text("Высвобождение Ян"));
        p.sendMessage(YinYangFlowManager.buildHud(p.getUniqueId()));

        // Boss duel tracking is optional, so it is checked for null before reporting.
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }
        // The cooldown uses the player's current level and is stored as an absolute
        // epoch-millisecond expiry.
        skillManager.setCooldown(p.getUniqueId(), getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    @Override
    public void reset() {
        // Re-reads the config so reloaded values take effect without recreating the skill.
        loadConfig();
    }
}
