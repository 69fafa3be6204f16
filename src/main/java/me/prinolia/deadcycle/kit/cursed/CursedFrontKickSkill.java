/*
 * Implements a forward kick for players on the CURSED kit. Config values are read at construction
 * and again on reset. When the kick fires, the player's kit level and opened limiter scale its
 * range, damage and knockback. Nearby living entities pass through isKickTarget, then through
 * distance, forward-angle and sideways-offset checks, before they are damaged and pushed.
 * Afterwards it draws particles along the look line, plays sounds, reports the hit count, tells
 * the boss duel if one exists and stores the cooldown expiry in the SkillManager. canUse and
 * getErrorMessage apply the same three checks in the same order.
 */
package me.prinolia.deadcycle.kit.cursed;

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
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public class CursedFrontKickSkill implements Skill {

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double baseDamage;
    private double damagePerLevel;
    private double rangeBase;
    private double rangePerLevel;
    private double rangeMax;
    private double width;
    private double knockback;
    private double verticalBoost;

    public CursedFrontKickSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value is clamped with Math.max, so a missing, negative or too small config entry falls
     * back to a floor. rangeMax is raised to at least rangeBase: with range_base 4.0 and range_max
     * 3.0, rangeMax becomes 4.0, so the Math.min in activate never cuts below the base range.
     */
    private void loadConfig() {
        manaCost = Math.max(1, plugin.getConfig().getInt("skills.cursed.front_kick.xp_cost", 20));
        cooldownMs = Math.max(400L, plugin.getConfig().getLong("skills.cursed.front_kick.cooldown_ms", 9200L));
        cooldownReducePerLevelMs = Math.max(0L,
                plugin.getConfig().getLong("skills.cursed.front_kick.cooldown_reduce_per_level_ms", 180L));
        minCooldownMs = Math.max(700L,
                plugin.getConfig().getLong("skills.cursed.front_kick.cooldown_min_ms", 4000L));

        baseDamage = Math.max(0.1, plugin.getConfig().getDouble("skills.cursed.front_kick.damage_base", 5.00));
        damagePerLevel = Math.max(0.0,
                plugin.getConfig().getDouble("skills.cursed.front_kick.damage_per_level", 0.35));

        rangeBase = Math.max(1.5, plugin.getConfig().getDouble("skills.cursed.front_kick.range_base", 4.0));
        rangePerLevel = Math.max(0.0,
                plugin.getConfig().getDouble("skills.cursed.front_kick.range_per_level", 0.10));
        rangeMax = Math.max(rangeBase,
                plugin.getConfig().getDouble("skills.cursed.front_kick.range_max", 6.0));
        width = Math.max(0.4, plugin.getConfig().getDouble("skills.cursed.front_kick.width", 1.3));

        knockback = Math.max(0.2, plugin.getConfig().getDouble("skills.cursed.front_kick.knockback", 1.20));
        verticalBoost = Math.max(0.05,
                plugin.getConfig().getDouble("skills.cursed.front_kick.vertical_boost", 0.18));
    }

    @Override
    public String getId() {
        return "cursed_front_kick";
    }

    @Override
    public String getDisplayName() {
        return "§6Фронт кик";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getKitLevel(p.getUniqueId(), KitManager.Kit.CURSED);
        // Level 1 or below gives no reduction. With defaults, level 10 gives 9200 - 9*180 = 7580
        // ms, and level 30 gives 3980 ms, which the next line raises to the 4000 ms floor.
        long reduced = cooldownMs - (Math.max(0, level - 1) * cooldownReducePerLevelMs);
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) {
            return false;
        }
        // Mana is checked through CursedLimiterSkill's shared skill mana, using the fixed manaCost
        // rather than getManaCost.
        return CursedLimiterSkill.hasEnoughSkillMana(p, manaCost);
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) {
            return "§cЭтот навык доступен только киту Проклятый богами.";
        }
        if (!CursedLimiterSkill.hasEnoughSkillMana(p, manaCost)) {
            return CursedLimiterSkill.getManaErrorMessage(p, manaCost);
        }
        // Null signals that the player can use the skill; the checks mirror canUse so the message
        // matches the refusal.
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }

        int level = plugin.progress().getKitLevel(p.getUniqueId(), KitManager.Kit.CURSED);
        int limiter = CursedLimiterSkill.getOpenedLimiter(p.getUniqueId());
        // The level cap is applied before the limiter radius scale, so an opened limiter can push
        // the range past rangeMax. With defaults at level 11: 4.0 + 10*0.10 = 5.0, under the 6.0
        // cap, then multiplied by the scale.
        double range = Math.min(rangeMax, rangeBase + ((Math.max(0, level - 1)) * rangePerLevel))
                * CursedLimiterSkill.getRadiusScale(limiter);
        double damage = (baseDamage + ((Math.max(0, level - 1)) * damagePerLevel))
                * CursedLimiterSkill.getDamageScale(limiter);
        // Each opened limiter stage adds 14% knockback, so limiter 2 turns 1.20 into 1.20*1.28 =
        // 1.536.
        double kickPower = knockback * (1.0 + limiter * 0.14);

        Vector look = p.getLocation().getDirection().normalize();
        // Distances and directions are measured from one block above the feet to each target's
        // feet location.
        Location origin = p.getLocation().clone().add(0, 1, 0);
        int hits = 0;

        // The box search is only a coarse filter, with half extents of range horizontally and 1.8
        // vertically; the exact spherical distance is checked below.
        for (Entity e : p.getWorld().getNearbyEntities(p.getLocation(), range, 1.8, range)) {
            if (!(e instanceof LivingEntity target) || !isKickTarget(target, p)) {
                continue;
            }

            Vector toTarget = target.getLocation().toVector().subtract(origin.toVector());
            double distance = toTarget.length();
            // A near-zero distance is skipped because normalizing a zero vector would not give a
            // usable direction.
            if (distance <= 0.0001 || distance > range) {
                continue;
            }

            Vector dir = toTarget.clone().normalize();
            // Both vectors are unit length, so the dot product is the cosine of the angle. The
            // 0.20 threshold accepts targets up to roughly 78 degrees off the look direction.
            double forwardDot = look.dot(dir);
            if (forwardDot < 0.20) {
                continue;
            }

            // This vector is horizontal and perpendicular to look. Its length equals the
            // horizontal part of look, so the measured side offset shrinks as the player looks up
            // or down.
            Vector right = new Vector(-look.getZ(), 0, look.getX());
            double side = Math.abs(toTarget.dot(right));
            if (side > width) {
                continue;
            }

            target.damage(damage, p);
            // setY replaces the look's vertical part with verticalBoost. The next line keeps 20%
            // of the target's existing velocity, so the final Y is 0.2 times the old Y plus
            // verticalBoost.
            Vector kickVec = look.clone().multiply(kickPower).setY(verticalBoost);
            target.setVelocity(target.getVelocity().multiply(0.20).add(kickVec));
            hits++;
        }

        spawnKickFx(p, range, limiter);
        // The red aura appears only with an opened limiter. Its count grows by 3 and its dust size
        // by 0.12 for each stage.
        if (limiter > 0) {
            Location aura = p.getLocation().clone().add(0, 1, 0);
            p.getWorld().spawnParticle(Particle.DUST, aura,
                    8 + limiter * 3,
                    0.25, 0.30, 0.25,
                    0.0,
                    new Particle.DustOptions(Color.fromRGB(235, 30, 45), 1.10f + limiter * 0.12f));
        }
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 1.05f, 0.85f);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ZOGLIN_ATTACK, 0.65f, 1.1f);

        if (hits > 0) {
            p.sendActionBar(Component.text("Фронт кик: попаданий " + hits));
        }

        // bossDuel may be absent, so usage is recorded only when it exists.
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        long cooldown = getCooldownMs(p);
        // The cooldown is recomputed from the current level and stored as an absolute expiry
        // timestamp, not as a duration.
        skillManager.setCooldown(p.getUniqueId(), getId(), System.currentTimeMillis() + cooldown);
    }

    /**
     * Points start at index 1, so none sits on the player. They are spread evenly up to 90% of
     * range along the look direction. With limiter 0 there are 9 points, and dust appears on the 4
     * even ones.
     */
    private void spawnKickFx(Player player, double range, int limiter) {
        Location feet = player.getLocation().clone().add(0, 0.15, 0);
        Vector look = player.getLocation().getDirection().normalize();
        double visualScale = CursedLimiterSkill.getVisualScale(limiter);

        int points = 9 + limiter;
        for (int i = 1; i <= points; i++) {
            double progress = (double) i / points;
            Location point = feet.clone().add(look.clone().multiply(progress * range * 0.90));
            player.getWorld().spawnParticle(Particle.CLOUD, point, 3, 0.10, 0.05, 0.10, 0.02);
            player.getWorld().spawnParticle(Particle.CRIT, point.clone().add(0, 0.25, 0), 2, 0.07, 0.07, 0.07, 0.01);
            if (i % 2 == 0) {
                player.getWorld().spawnParticle(Particle.DUST, point.clone().add(0, 0.14, 0),
                        1,
                        0, 0, 0,
                        0,
                        new Particle.DustOptions(Color.fromRGB(196, 75, 34), (float) (1.0 + 0.10 * visualScale)));
            }
        }
    }

    /**
     * Order matters: self, invalid and dead entities are excluded first. Other players are hit
     * only when the duel manager exists and allows damage between the two. Monsters return true
     * before the boss and companion checks.
     */
    private boolean isKickTarget(LivingEntity target, Player source) {
        if (target == null || source == null) {
            return false;
        }
        if (target.getUniqueId().equals(source.getUniqueId())) {
            return false;
        }
        if (!target.isValid() || target.isDead()) {
            return false;
        }
        if (target instanceof Player other) {
            return plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId());
        }
        if (target instanceof Monster) {
            return true;
        }
        if (isBoss(target)) {
            return true;
        }
        return isPlayerOwnedCompanion(target);
    }

    /**
     * A boss is a Zombie whose persistent data holds byte 1 under the boss duel's mark key.
     * Without a boss duel, no entity counts as a boss.
     */
    private boolean isBoss(LivingEntity target) {
        if (!(target instanceof Zombie zombie)) {
            return false;
        }
        if (plugin.bossDuel() == null) {
            return false;
        }
        Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
        return bossMark != null && bossMark == (byte) 1;
    }

    /**
     * Either marker counts: a clone or a summon marked with byte 1 is a valid target whoever owns
     * it. A manager that is absent is skipped rather than treated as a match.
     */
    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        if (plugin.cloneKit() != null) {
            Byte mark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (mark != null && mark == (byte) 1) {
                return true;
            }
        }
        if (plugin.summonerKit() != null) {
            Byte mark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (mark != null && mark == (byte) 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloading here makes edited config values apply to later kicks without rebuilding the skill.
     */
    @Override
    public void reset() {
        loadConfig();
    }
}
