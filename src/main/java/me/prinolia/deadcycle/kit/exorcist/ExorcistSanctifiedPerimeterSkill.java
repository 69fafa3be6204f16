/*
 * Runs a timed exorcist ability that fixes a ground circle at the caster's feet. A repeating
 * scheduler task then draws a rotating rune glyph and periodically damages, slows and pushes back
 * eligible creatures inside a horizontal radius. activate builds a PerimeterState and stores it in
 * activePerimeters under the caster's UUID, and it schedules a one-tick task that calls
 * tickPerimeter. tickPerimeter advances the state and calls renderGlyph and pulseDamage on their
 * own intervals. Every shutdown path, whether timeout, quit, death, kit or world change or reset,
 * goes through stopPerimeter, which removes the map entry and cancels the task.
 */
package me.prinolia.deadcycle.kit.exorcist;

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
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * "Освященный периметр" — активная зона контроля для Экзорциста.
 *
 * Механика:
 * - В точке активации создаётся круговой периметр (визуализация руническим кругом).
 * - Периметр работает на таймере и с заданным интервалом наносит урон всем
 *   допустимым целям внутри радиуса.
 * - Другие игроки поражаются только при разрешённом дуэльном уроне.
 */
public class ExorcistSanctifiedPerimeterSkill implements Skill, Listener {

    private static final Color EXORCIST_BLUE = Color.fromRGB(96, 196, 255);
    private static final Color HOLY_GOLD = Color.fromRGB(255, 232, 148);

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Holds one entry per caster while a perimeter runs. Having an entry is what canUse,
     * getErrorMessage and activate treat as already active. Only activate adds entries and only
     * stopPerimeter removes them.
     */
    private final Map<UUID, PerimeterState> activePerimeters = new HashMap<>();

    // Базовые параметры
    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;

    // Время действия и частота урона
    private int durationSecondsBase;
    private int durationSecondsPerLevel;
    private int pulseIntervalTicks;
    private int glyphIntervalTicks;

    // Радиус и масштабирование урона
    private double radiusBase;
    private double radiusPerLevel;
    private double radiusMax;
    private double damageBase;
    private double damagePerLevel;
    private double bossDamageMultiplier;

    // Контроль цели
    private double knockbackPower;
    private int slowSeconds;
    private int slowAmplifier;

    public ExorcistSanctifiedPerimeterSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Clamps every setting to a floor so bad config cannot break the math. Pulse interval is at
     * least 2 and glyph interval at least 1, so the modulo in tickPerimeter never divides by zero.
     * radiusMax is floored at radiusBase, so it must be read after radiusBase, and the cap in
     * activate can never shrink a radius below base.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.exorcist.sanctified_perimeter.xp_cost", 30));
        this.cooldownMs = Math.max(500L, plugin.getConfig().getLong("skills.exorcist.sanctified_perimeter.cooldown_ms", 16000L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.exorcist.sanctified_perimeter.cooldown_reduce_per_level_ms", 170L));
        this.minCooldownMs = Math.max(1000L, plugin.getConfig().getLong("skills.exorcist.sanctified_perimeter.cooldown_min_ms", 6200L));

        this.durationSecondsBase = Math.max(1, plugin.getConfig().getInt("skills.exorcist.sanctified_perimeter.duration_seconds_base", 6));
        this.durationSecondsPerLevel = Math.max(0, plugin.getConfig().getInt("skills.exorcist.sanctified_perimeter.duration_seconds_per_level", 0));
        this.pulseIntervalTicks = Math.max(2, plugin.getConfig().getInt("skills.exorcist.sanctified_perimeter.pulse_interval_ticks", 10));
        this.glyphIntervalTicks = Math.max(1, plugin.getConfig().getInt("skills.exorcist.sanctified_perimeter.glyph_interval_ticks", 3));

        this.radiusBase = Math.max(2.0, plugin.getConfig().getDouble("skills.exorcist.sanctified_perimeter.radius_base", 4.8));
        this.radiusPerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.exorcist.sanctified_perimeter.radius_per_level", 0.45));
        this.radiusMax = Math.max(radiusBase, plugin.getConfig().getDouble("skills.exorcist.sanctified_perimeter.radius_max", 9.5));

        this.damageBase = Math.max(0.0, plugin.getConfig().getDouble("skills.exorcist.sanctified_perimeter.damage_base", 3.0));
        this.damagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.exorcist.sanctified_perimeter.damage_per_level", 0.55));
        this.bossDamageMultiplier = Math.max(1.0, plugin.getConfig().getDouble("skills.exorcist.sanctified_perimeter.boss_damage_multiplier", 1.25));

        this.knockbackPower = Math.max(0.0, plugin.getConfig().getDouble("skills.exorcist.sanctified_perimeter.knockback_power", 0.42));
        this.slowSeconds = Math.max(0, plugin.getConfig().getInt("skills.exorcist.sanctified_perimeter.slow_seconds", 1));
        this.slowAmplifier = Math.max(0, plugin.getConfig().getInt("skills.exorcist.sanctified_perimeter.slow_amplifier", 0));
    }

    @Override
    public String getId() {
        return "exorcist_sanctified_perimeter";
    }

    @Override
    public String getDisplayName() {
        return "§bОсвященный периметр";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    /**
     * Level 1 or lower gives the base cooldown. Example with defaults at level 10: 16000 - 9*170 =
     * 14470 ms. The result never drops below minCooldownMs (6200 by default).
     */
    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getExorcistLevel(p.getUniqueId());
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.EXORCIST) {
            return false;
        }
        if (activePerimeters.containsKey(p.getUniqueId())) {
            return false;
        }
        return p.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.EXORCIST) {
            return "§cЭтот навык доступен только киту Экзорцист.";
        }
        if (activePerimeters.containsKey(p.getUniqueId())) {
            return "§cОсвященный периметр уже активен.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        // Repeats the online and already-active guards, so a direct call cannot start a second
        // task for the same player.
        if (p == null || !p.isOnline()) {
            return;
        }

        UUID playerId = p.getUniqueId();
        if (activePerimeters.containsKey(playerId)) {
            return;
        }

        int level = Math.max(1, plugin.progress().getExorcistLevel(playerId));
        PerimeterState state = new PerimeterState();
        state.tick = 0;
        state.level = level;
        // Example with defaults: (6 + (level-1)*0) * 20 = 120 ticks at any level. The result is
        // floored at 20 ticks.
        state.durationTicks = Math.max(20, (durationSecondsBase + Math.max(0, level - 1) * durationSecondsPerLevel) * 20);
        // Example at level 5: 4.8 + 4*0.45 = 6.6. Level 11 gives 9.3, and level 12 would give
        // 9.75, which is capped to 9.5.
        state.radius = Math.min(radiusMax, radiusBase + Math.max(0, level - 1) * radiusPerLevel);
        // Damage has no cap. Level 5 with defaults gives 3.0 + 4*0.55 = 5.2.
        state.damage = damageBase + Math.max(0, level - 1) * damagePerLevel;
        // The clone keeps the centre fixed even as the caster moves. Pitch and yaw are zeroed, and
        // Y is snapped to the block floor plus 0.05, so the glyph lies just above the surface.
        state.center = p.getLocation().clone();
        state.center.setPitch(0f);
        state.center.setYaw(0f);
        state.center.setY(Math.floor(state.center.getY()) + 0.05);

        // Bails out before scheduling, so no task or map entry exists for a location without a
        // world.
        if (state.center.getWorld() == null) {
            return;
        }

        // The first run is delayed one tick, and the put happens on the same server thread right
        // after, so tickPerimeter always finds the entry on its first call.
        state.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> tickPerimeter(playerId), 1L, 1L);
        activePerimeters.put(playerId, state);

        World world = state.center.getWorld();
        Location center = state.center.clone().add(0, 0.15, 0);
        world.spawnParticle(Particle.DUST, center, 22, 0.35, 0.1, 0.35, 0.0, new Particle.DustOptions(EXORCIST_BLUE, 1.45f));
        world.spawnParticle(Particle.DUST, center, 16, 0.30, 0.08, 0.30, 0.0, new Particle.DustOptions(HOLY_GOLD, 1.20f));
        world.playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.9f, 1.35f);
        world.playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 0.7f, 1.55f);

        p.sendActionBar(Component.text("Освященный периметр активирован"));

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }
        // Stores the cooldown as an absolute end timestamp: now plus the level-scaled duration.
        skillManager.setCooldown(playerId, getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    /**
     * Runs every tick. The perimeter ends silently if the owner is offline or dead, no longer an
     * exorcist, in another world, or if the centre's world is gone. The owner's distance from the
     * centre is not checked.
     */
    private void tickPerimeter(UUID playerId) {
        PerimeterState state = activePerimeters.get(playerId);
        if (state == null) {
            return;
        }

        Player owner = Bukkit.getPlayer(playerId);
        if (owner == null || !owner.isOnline() || owner.isDead()) {
            stopPerimeter(playerId, false);
            return;
        }
        if (plugin.kit().getKit(owner.getUniqueId()) != KitManager.Kit.EXORCIST) {
            stopPerimeter(playerId, false);
            return;
        }

        World world = state.center.getWorld();
        if (world == null) {
            stopPerimeter(playerId, false);
            return;
        }
        if (!owner.getWorld().getUID().equals(world.getUID())) {
            stopPerimeter(playerId, false);
            return;
        }

        // The counter is incremented before the modulo tests, so the first glyph draws at tick 3
        // and the first pulse at tick 10. With 120 ticks and a 10-tick interval, the pulse on tick
        // 120 still fires before the stop, giving 12 pulses.
        state.tick++;
        if (state.tick % glyphIntervalTicks == 0) {
            renderGlyph(state.center, state.radius, state.tick, state.level);
        }
        if (state.tick % pulseIntervalTicks == 0) {
            pulseDamage(owner, state.center, state.radius, state.damage);
        }

        // Passes completed=true so the finish message is shown only on a natural timeout.
        if (state.tick >= state.durationTicks) {
            stopPerimeter(playerId, true);
        }
    }

    /**
     * Draws one frame: three concentric rings, a star and a pentagon spinning in opposite
     * directions, twelve runes just outside the outer ring, and a particle column at the centre.
     * rotation advances 0.075 rad per tick, for example 0.225 at tick 3.
     */
    private void renderGlyph(Location center, double radius, int tick, int level) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }

        double rotation = tick * 0.075;
        // Blue particle size grows 0.03 per level, capped at +0.35. Level 11 gives 1.48, and level
        // 12 and above gives 1.50.
        Particle.DustOptions blueDust = new Particle.DustOptions(EXORCIST_BLUE, 1.15f + Math.min(0.35f, level * 0.03f));
        Particle.DustOptions goldDust = new Particle.DustOptions(HOLY_GOLD, 1.05f);

        drawCircle(world, center, radius, 88, blueDust, 0.06);
        drawCircle(world, center, radius * 0.74, 72, goldDust, 0.08);
        drawCircle(world, center, radius * 0.42, 48, blueDust, 0.10);

        // Joining each of five vertices to the one two steps ahead traces a five-pointed star
        // rather than a pentagon.
        Location[] outer = polygonVertices(center, radius * 0.74, 5, rotation);
        for (int i = 0; i < outer.length; i++) {
            drawLine(world, outer[i], outer[(i + 2) % outer.length], 0.25, blueDust);
        }

        // Joining neighbouring vertices gives a plain pentagon. It turns the opposite way at 0.7
        // of the star's speed.
        Location[] inner = polygonVertices(center, radius * 0.42, 5, -rotation * 0.7);
        for (int i = 0; i < inner.length; i++) {
            drawLine(world, inner[i], inner[(i + 1) % inner.length], 0.23, goldDust);
        }

        int runes = 12;
        for (int i = 0; i < runes; i++) {
            // Runes sit at 1.02 times the radius, just outside the outer ring. Each bobs
            // vertically by up to 0.05, with a phase offset per index.
            double angle = rotation * 0.85 + (Math.PI * 2.0 / runes) * i;
            double x = Math.cos(angle) * radius * 1.02;
            double z = Math.sin(angle) * radius * 1.02;
            double y = 0.08 + Math.sin(rotation * 2.0 + i) * 0.05;

            Location rune = center.clone().add(x, y, z);
            world.spawnParticle(Particle.DUST, rune, 1, 0, 0, 0, 0, i % 2 == 0 ? blueDust : goldDust);
            world.spawnParticle(Particle.ENCHANT, rune.clone().add(0, 0.12, 0), 1, 0.02, 0.02, 0.02, 0.0);
        }

        // Builds a vertical column from 0.2 to about 1.8 blocks above the centre, in steps of 0.4.
        for (double y = 0.2; y <= 1.8; y += 0.4) {
            Location point = center.clone().add(0, y, 0);
            world.spawnParticle(Particle.DUST, point, 1, 0.0, 0.0, 0.0, 0.0, new Particle.DustOptions(HOLY_GOLD, 1.20f));
            world.spawnParticle(Particle.END_ROD, point, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    /**
     * Queries a box that is radius+0.5 wide and 3.5 tall, then keeps only targets within the true
     * horizontal circle. Example with radius 4.8: an entity at offset (4, 0, 4) is inside the box
     * (4 < 5.3) but is skipped because 32 > 23.04. Height is limited only by the box.
     */
    private void pulseDamage(Player owner, Location center, double radius, double damage) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }

        int hits = 0;
        for (Entity entity : world.getNearbyEntities(center, radius + 0.5, 3.5, radius + 0.5)) {
            if (!(entity instanceof LivingEntity target) || !isPerimeterTarget(owner, target)) {
                continue;
            }

            Vector horizontal = target.getLocation().toVector().subtract(center.toVector()).setY(0);
            if (horizontal.lengthSquared() > radius * radius) {
                continue;
            }

            // Boss and mini-boss zombies take extra damage. For example, 5.2 * 1.25 = 6.5.
            double finalDamage = isBoss(target) ? damage * bossDamageMultiplier : damage;
            // Passing owner as the source credits the damage to the caster.
            target.damage(finalDamage, owner);

            // Slowness lasts slowSeconds*20 ticks. The effect is ambient, hides particles and
            // shows its icon.
            if (slowSeconds > 0) {
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS,
                        slowSeconds * 20,
                        slowAmplifier,
                        true, false, true
                ));
            }

            if (knockbackPower > 0.0) {
                // Pushes targets away from the centre. A target standing on the centre is pushed
                // along the owner's flattened facing instead. If that is also zero, for example
                // when the owner looks straight up, the push falls back to +Z.
                Vector away = horizontal.lengthSquared() < 0.0001
                        ? owner.getLocation().getDirection().setY(0)
                        : horizontal.normalize();
                if (away.lengthSquared() < 0.0001) {
                    away = new Vector(0, 0, 1);
                }
                // Keeps 25% of the current velocity, adds the scaled push, and forces the vertical
                // part to 0.14 for a small hop.
                target.setVelocity(target.getVelocity().multiply(0.25).add(away.multiply(knockbackPower).setY(0.14)));
            }

            Location hitFx = target.getLocation().clone().add(0, 1, 0);
            world.spawnParticle(Particle.DUST, hitFx, 6, 0.18, 0.20, 0.18, 0.0, new Particle.DustOptions(EXORCIST_BLUE, 1.10f));
            world.spawnParticle(Particle.ENCHANT, hitFx, 3, 0.16, 0.18, 0.16, 0.01);
            hits++;
        }

        // The centre burst and sounds play on every pulse, even when nothing was hit.
        world.spawnParticle(Particle.DUST, center.clone().add(0, 0.12, 0), 20, radius * 0.14, 0.05, radius * 0.14, 0.0,
                new Particle.DustOptions(HOLY_GOLD, 1.30f));
        world.playSound(center, Sound.BLOCK_BEACON_AMBIENT, 0.55f, 1.45f);
        world.playSound(center, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.45f, 1.25f);

        if (hits > 0) {
            owner.sendActionBar(Component.text("Освященный периметр: " + hits + " целей"));
        }
    }

    /**
     * Removing the entry first makes repeat calls no-ops, for example death followed by quit, and
     * cancels the task exactly once. Effects and the message play only if the owner is still
     * online and the world is loaded.
     */
    private void stopPerimeter(UUID playerId, boolean completed) {
        PerimeterState state = activePerimeters.remove(playerId);
        if (state == null) {
            return;
        }

        Bukkit.getScheduler().cancelTask(state.taskId);

        Player owner = Bukkit.getPlayer(playerId);
        if (owner != null && owner.isOnline() && state.center.getWorld() != null) {
            Location fx = state.center.clone().add(0, 0.2, 0);
            state.center.getWorld().spawnParticle(Particle.DUST, fx, 16, 0.35, 0.15, 0.35, 0.0,
                    new Particle.DustOptions(EXORCIST_BLUE, 1.20f));
            state.center.getWorld().playSound(fx, Sound.BLOCK_BEACON_DEACTIVATE, 0.65f, 1.35f);
            if (completed) {
                owner.sendActionBar(Component.text("Освященный периметр завершён"));
            }
        }
    }

    /**
     * Fewer than 3 points would not form a ring, so nothing is drawn. Every eighth point also gets
     * an enchant particle; 88 points give 11 of them (i = 0, 8, …, 80).
     */
    private void drawCircle(World world, Location center, double radius, int points, Particle.DustOptions dust, double yOffset) {
        if (points < 3) {
            return;
        }
        double step = (Math.PI * 2.0) / points;
        for (int i = 0; i < points; i++) {
            double angle = i * step;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            Location point = center.clone().add(x, yOffset, z);
            world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);
            if (i % 8 == 0) {
                world.spawnParticle(Particle.ENCHANT, point.clone().add(0, 0.03, 0), 1, 0.01, 0.01, 0.01, 0);
            }
        }
    }

    /**
     * Places vertices evenly around the circle starting at the given rotation angle, all 0.09
     * above the centre.
     */
    private Location[] polygonVertices(Location center, double radius, int points, double rotation) {
        Location[] vertices = new Location[points];
        for (int i = 0; i < points; i++) {
            double angle = rotation + (Math.PI * 2.0 / points) * i;
            vertices[i] = center.clone().add(Math.cos(angle) * radius, 0.09, Math.sin(angle) * radius);
        }
        return vertices;
    }

    /**
     * Spacing is floored at 0.05 and the step count at 2. Both endpoints are drawn, so there are
     * steps+1 points. Example: length 1.0 with spacing 0.25 gives 4 steps and 5 particles.
     * Zero-length lines are skipped.
     */
    private void drawLine(World world, Location from, Location to, double spacing, Particle.DustOptions dust) {
        Vector delta = to.toVector().subtract(from.toVector());
        double length = delta.length();
        if (length <= 0.0001) {
            return;
        }
        int steps = Math.max(2, (int) Math.ceil(length / Math.max(0.05, spacing)));
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Location point = from.clone().add(delta.clone().multiply(t));
            world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);
        }
    }

    /**
     * Excludes the caster, dead or invalid entities, and spectators. Another player is hit only
     * when the duel service allows damage between the pair, or when a boss duel is active and both
     * players take part in it. Any Monster, a marked boss zombie, or an entity accepted by
     * isPlayerOwnedCompanion is hit.
     */
    private boolean isPerimeterTarget(Player source, LivingEntity target) {
        if (source == null || target == null) {
            return false;
        }
        if (target.getUniqueId().equals(source.getUniqueId())) {
            return false;
        }
        if (target.isDead() || !target.isValid()) {
            return false;
        }

        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) {
                return false;
            }
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) {
                return true;
            }
            // When a boss duel is active, this result is final; otherwise players fall through to
            // false.
            if (plugin.bossDuel() != null && plugin.bossDuel().isDuelActive()) {
                return plugin.bossDuel().isDuelPlayer(source.getUniqueId())
                        && plugin.bossDuel().isDuelPlayer(other.getUniqueId());
            }
            return false;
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
     * Only zombies can qualify. A zombie counts when its persistent data holds byte 1 under the
     * boss or mini-boss key. Each lookup is skipped when its service is null.
     */
    private boolean isBoss(LivingEntity target) {
        if (!(target instanceof Zombie zombie)) {
            return false;
        }
        if (plugin.bossDuel() != null) {
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == (byte) 1) {
                return true;
            }
        }
        if (plugin.miniBoss() != null) {
            Byte miniMark = zombie.getPersistentDataContainer().get(plugin.miniBoss().miniBossMarkKey(), PersistentDataType.BYTE);
            if (miniMark != null && miniMark == (byte) 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts any living entity whose persistent data holds byte 1 under the clone or the summon
     * key. Each lookup is skipped when its service is null.
     */
    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == (byte) 1) {
                return true;
            }
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == (byte) 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quit and death end the perimeter without the completion message. A second call for the same
     * player does nothing.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        stopPerimeter(event.getPlayer().getUniqueId(), false);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        stopPerimeter(event.getEntity().getUniqueId(), false);
    }

    /**
     * Reloads settings, then stops every running perimeter. The keys are copied first because
     * stopPerimeter removes entries, and removing while iterating keySet directly would throw
     * ConcurrentModificationException.
     */
    @Override
    public void reset() {
        loadConfig();
        for (UUID playerId : new ArrayList<>(activePerimeters.keySet())) {
            stopPerimeter(playerId, false);
        }
    }

    /**
     * Mutable per-caster state. Radius, damage and duration are computed once in activate and do
     * not change while running. tick counts up from 0 toward durationTicks.
     */
    private static final class PerimeterState {
        private int taskId;
        private int tick;
        private int durationTicks;
        private int level;
        private double radius;
        private double damage;
        private Location center;
    }
}
