/*
 * Implements the Spectre kit's shadow-step skill. Activation looks for a valid living target in a
 * cone ahead of the player. If it finds one, the player is teleported behind it and the target is
 * damaged, knocked back and slowed. If it finds none, the player dashes forward along the ground.
 * In both branches the skill then reports its use to the boss-duel manager, if one exists, and
 * records an absolute cooldown expiry with the skill manager. Tuning values are read from the
 * plugin config at construction and again on reset, and each value is raised to a fixed floor.
 */
package me.prinolia.deadcycle.kit.spectre;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SpectreShadowStepSkill implements Skill {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double range;
    private double damageBase;
    private double damagePerLevel;
    private double dashStrength;

    public SpectreShadowStepSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value is raised to a minimum, so a configured cooldown_ms of 500 becomes 1000 and a
     * range of 2 becomes 4. The constructor and reset both call this, so reset picks up config
     * changes.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.spectre.shadow_step.xp_cost", 16));
        this.cooldownMs = Math.max(1000L, plugin.getConfig().getLong("skills.spectre.shadow_step.cooldown_ms", 9500L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.spectre.shadow_step.cooldown_reduce_per_level_ms", 140L));
        this.minCooldownMs = Math.max(2500L, plugin.getConfig().getLong("skills.spectre.shadow_step.cooldown_min_ms", 5000L));
        this.range = Math.max(4.0, plugin.getConfig().getDouble("skills.spectre.shadow_step.range", 14.0));
        this.damageBase = Math.max(0.5, plugin.getConfig().getDouble("skills.spectre.shadow_step.damage_base", 6.0));
        this.damagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.spectre.shadow_step.damage_per_level", 0.5));
        this.dashStrength = Math.max(0.7, plugin.getConfig().getDouble("skills.spectre.shadow_step.dash_strength", 1.45));
    }

    @Override public String getId() { return "spectre_shadow_step"; }
    @Override public String getDisplayName() { return "§5Теневой Шаг"; }
    @Override public double getManaCost(Player player) { return manaCost; }

    @Override
    public long getCooldownMs(Player player) {
        // Levels 0 and 1 get no reduction because of max(0, level - 1). With the defaults, level
        // 11 gives 9500 - 10*140 = 8100 ms, and level 40 gives 9500 - 39*140 = 4040 ms, which is
        // raised to the 5000 ms minimum.
        int level = plugin.progress().getSpectreLevel(player.getUniqueId());
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player player) {
        // Mana here is the player's experience level. This method only checks the level and does
        // not deduct it.
        if (player == null || !player.isOnline()) return false;
        if (plugin.kit().getKit(player.getUniqueId()) != KitManager.Kit.SPECTRE) return false;
        return player.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player player) {
        // Runs the same checks as canUse in the same order and returns null when the skill is
        // usable.
        if (player == null || !player.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(player.getUniqueId()) != KitManager.Kit.SPECTRE) return "§cЭтот навык доступен только киту Теневой Каратель.";
        if (player.getLevel() < manaCost) return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + player.getLevel();
        return null;
    }

    @Override
    public void activate(Player player) {
        if (player == null || !player.isOnline()) return;

        int level = plugin.progress().getSpectreLevel(player.getUniqueId());
        LivingEntity target = findFrontTarget(player, range);
        if (target != null) {
            // Телепорт за спину цели по направлению её взгляда
            Location targetLoc = target.getLocation();
            // Uses the target's facing flattened to the horizontal plane. A target looking
            // straight up or down has a near-zero horizontal part, so the player's facing is used
            // instead, then +Z as a last fallback, because normalize on a zero vector would not
            // give a direction.
            Vector backward = targetLoc.getDirection().setY(0);
            if (backward.lengthSquared() < 0.0001) backward = player.getLocation().getDirection().setY(0);
            if (backward.lengthSquared() < 0.0001) backward = new Vector(0, 0, 1);

            // Subtracting the facing puts the player 1.25 blocks behind the target's back. The
            // cloned location keeps the target's yaw and pitch, so after the teleport the player
            // faces the same way as the target.
            Location behind = targetLoc.clone().subtract(backward.normalize().multiply(1.25));
            // The offset has no vertical part, so this only lifts the player 0.05 above the
            // target's feet.
            behind.setY(targetLoc.getY() + 0.05);
            player.teleport(behind);
            // Clears fall distance and velocity so the player takes no fall damage from earlier
            // falling and carries no momentum out of the teleport.
            player.setFallDistance(0f);
            player.setVelocity(new Vector(0, 0, 0));

            // With the defaults at level 5 this is 6 + 4*0.5 = 8 damage.
            double damage = damageBase + (Math.max(0, level - 1) * damagePerLevel);
            target.damage(damage, player);

            // Keeps 35% of the target's current velocity and adds a 0.55-scaled push along the
            // player's facing, whose vertical part is forced to 0.15 before the addition.
            Vector kb = target.getVelocity().multiply(0.35)
                .add(player.getLocation().getDirection().multiply(0.55).setY(0.15));
            target.setVelocity(kb);
            // 30 ticks with amplifier 1, so Slowness II for 1.5 seconds. The effect is ambient,
            // shows no particles, and shows its icon.
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 1, true, false, true));

            // The effect point sits at 55% of the target's height but at least 0.9 above its feet,
            // so short mobs still get visible effects.
            Location fx = target.getLocation().clone().add(0, Math.max(0.9, target.getHeight() * 0.55), 0);
            target.getWorld().spawnParticle(Particle.SWEEP_ATTACK, fx, 4, 0.24, 0.2, 0.24, 0.01);
            target.getWorld().spawnParticle(Particle.CRIT, fx, 32, 0.30, 0.28, 0.30, 0.08);
            target.getWorld().spawnParticle(Particle.SMOKE, fx, 20, 0.28, 0.30, 0.28, 0.03);
            target.getWorld().playSound(fx, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.25f);
            target.getWorld().playSound(fx, Sound.ENTITY_ENDERMAN_TELEPORT, 0.85f, 1.65f);
            player.sendActionBar(Component.text("Теневой шаг: казнь в спину"));
        } else {
            // With the defaults the dash is a 1.45-length horizontal push with a fixed 0.18 upward
            // component. A near-vertical look falls back to +Z.
            Vector dash = player.getLocation().getDirection().setY(0);
            if (dash.lengthSquared() < 0.0001) dash = new Vector(0, 0, 1);
            player.setVelocity(dash.normalize().multiply(dashStrength).setY(0.18));

            Location fx = player.getLocation().clone().add(0, 1.0, 0);
            player.getWorld().spawnParticle(Particle.CLOUD, fx, 20, 0.28, 0.2, 0.28, 0.03);
            player.getWorld().spawnParticle(Particle.SMOKE, fx, 16, 0.24, 0.2, 0.24, 0.02);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.45f);
            player.sendActionBar(Component.text("Теневой шаг: рывок"));
        }

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(player, getId());
        }
        // The cooldown is stored as an absolute expiry in epoch milliseconds and is computed from
        // the player's current Spectre level. It applies whether or not a target was hit.
        skillManager.setCooldown(player.getUniqueId(), getId(), System.currentTimeMillis() + getCooldownMs(player));
    }

    @Override
    public void reset() { loadConfig(); }

    /**
     * The search box extends maxRange horizontally and 4 blocks vertically, and a target must also
     * be within maxRange of the eye by true distance. A dot product of at least 0.45 limits
     * targets to roughly 63 degrees off the view line. A lower score wins, so closer and more
     * centred targets are preferred. For example, a target at 4 blocks with dot 1.0 scores 3.4 -
     * 2.0 = 1.4, while one at 3 blocks with dot 0.5 scores 2.55 - 1.0 = 1.55, so the farther but
     * centred target wins. Because the comparison is strict, a tie keeps the entity found first.
     * Returns null when nothing qualifies.
     */
    private LivingEntity findFrontTarget(Player owner, double maxRange) {
        Location eye = owner.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (Entity entity : owner.getNearbyEntities(maxRange, 4.0, maxRange)) {
            if (!(entity instanceof LivingEntity target) || !isValidTarget(owner, target)) continue;
            Location aimPoint = target.getLocation().clone().add(0, Math.max(0.8, target.getHeight() * 0.60), 0);
            Vector toTarget = aimPoint.toVector().subtract(eye.toVector());
            double distance = toTarget.length();
            if (distance > maxRange || distance < 0.01) continue;
            Vector dir = toTarget.clone().normalize();
            double dot = dir.dot(look);
            if (dot < 0.45) continue;
            double score = (distance * 0.85) - (dot * 2.0);
            if (score < bestScore) {
                bestScore = score;
                best = target;
            }
        }
        return best;
    }

    /**
     * A player is a target only if duel damage is allowed between the two, or a boss duel is
     * active and both are duel players. Monsters always count. A Zombie counts when it carries the
     * boss mark byte 1, and any entity counts when it carries the clone or summon mark byte 1,
     * each check running only if its manager exists. Everything else, such as passive animals, is
     * rejected.
     */
    private boolean isValidTarget(Player source, LivingEntity target) {
        if (source == null || target == null || !target.isValid() || target.isDead()) return false;
        if (source.getUniqueId().equals(target.getUniqueId())) return false;
        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) return false;
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) {
                return true;
            }
            if (plugin.bossDuel() != null && plugin.bossDuel().isDuelActive()) {
                return plugin.bossDuel().isDuelPlayer(source.getUniqueId()) && plugin.bossDuel().isDuelPlayer(other.getUniqueId());
            }
            return false;
        }
        if (target instanceof Monster) return true;
        if (target instanceof Zombie zombie && plugin.bossDuel() != null) {
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == (byte) 1) return true;
        }
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == (byte) 1) return true;
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == (byte) 1) return true;
        }
        return false;
    }
}
