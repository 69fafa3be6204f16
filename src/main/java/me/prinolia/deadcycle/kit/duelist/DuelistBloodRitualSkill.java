/*
 * Runs a channelled Duelist skill that lasts a set time. activate stores a RitualState in
 * activeRituals, starts a one-tick repeating task and sets the cooldown. Each tick, tickRitual
 * re-applies the channel effects, draws particles and, every sacrificeIntervalTicks, eats one
 * rotten flesh to grant mana. Running out of flesh applies a penalty and ends the ritual. While a
 * player has an entry, onDamage scales down their incoming damage. stopRitual is the one exit
 * path: it is reached from timeout, missing flesh, quit, death, kit change and reset, and it
 * removes the state and cancels the task.
 */
package me.prinolia.deadcycle.kit.duelist;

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
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class DuelistBloodRitualSkill implements Skill, Listener {
    private static final Color RITUAL_COLOR = Color.fromRGB(0xB8264B);

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * A key present here means that player's ritual is running. canUse and activate check it to
     * block a second ritual, and onDamage checks it to decide whether to reduce damage.
     */
    private final Map<UUID, RitualState> activeRituals = new HashMap<>();

    private int activationManaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double ritualRadius;
    private int durationSecondsBase;
    private int durationSecondsPerLevel;
    private int sacrificeIntervalTicks;
    private int manaPerFlesh;
    private double incomingDamageMultiplier;
    private double minimumDamageTaken;
    private int resistanceAmplifier;
    private int absorptionAmplifier;
    private int channelBlindnessTicks;
    private int channelSlownessAmplifier;
    private int glyphIntervalTicks;
    private int glyphCirclePoints;
    private int glyphLinePoints;
    private int chargeParticlesBase;
    private int chargeParticlesPerLevel;
    private double penaltyHealthPercent;
    private int penaltyWeaknessSeconds;
    private int penaltyWeaknessAmplifier;
    private int penaltyNauseaSeconds;
    private int penaltyNauseaAmplifier;

    public DuelistBloodRitualSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        // Config is loaded before the listener is registered, so the handlers only ever see
        // clamped values.
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Every value is clamped to a floor, and some to a ceiling, so bad or negative config can't
     * break the tick loop. The two interval fields must stay at least 1 because tickRitual uses
     * them as modulo divisors. The damage multiplier is capped at 1.0 so the ritual never raises
     * damage. The xp_cost key is compared against the player's experience level.
     */
    private void loadConfig() {
        this.activationManaCost = Math.max(0, plugin.getConfig().getInt("skills.duelist.blood_ritual.xp_cost", 0));
        this.cooldownMs = Math.max(500L, plugin.getConfig().getLong("skills.duelist.blood_ritual.cooldown_ms", 18_000L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.duelist.blood_ritual.cooldown_reduce_per_level_ms", 150L));
        this.minCooldownMs = Math.max(500L, plugin.getConfig().getLong("skills.duelist.blood_ritual.cooldown_min_ms", 7_000L));
        this.ritualRadius = Math.max(1.0, plugin.getConfig().getDouble("skills.duelist.blood_ritual.ritual_radius", 5.0));
        this.durationSecondsBase = Math.max(1, plugin.getConfig().getInt("skills.duelist.blood_ritual.duration_seconds_base", 6));
        this.durationSecondsPerLevel = Math.max(0, plugin.getConfig().getInt("skills.duelist.blood_ritual.duration_seconds_per_level", 0));
        this.sacrificeIntervalTicks = Math.max(1, plugin.getConfig().getInt("skills.duelist.blood_ritual.sacrifice_interval_ticks", 10));
        this.manaPerFlesh = Math.max(1, plugin.getConfig().getInt("skills.duelist.blood_ritual.mana_per_flesh", 5));
        this.incomingDamageMultiplier = Math.max(0.01, Math.min(1.0, plugin.getConfig().getDouble("skills.duelist.blood_ritual.incoming_damage_multiplier", 0.12)));
        this.minimumDamageTaken = Math.max(0.0, plugin.getConfig().getDouble("skills.duelist.blood_ritual.minimum_damage_taken", 0.15));
        this.resistanceAmplifier = Math.max(0, plugin.getConfig().getInt("skills.duelist.blood_ritual.resistance_amplifier", 2));
        this.absorptionAmplifier = Math.max(0, plugin.getConfig().getInt("skills.duelist.blood_ritual.absorption_amplifier", 1));
        this.channelBlindnessTicks = Math.max(5, plugin.getConfig().getInt("skills.duelist.blood_ritual.channel_blindness_ticks", 16));
        this.channelSlownessAmplifier = Math.max(4, plugin.getConfig().getInt("skills.duelist.blood_ritual.channel_slowness_amplifier", 8));
        this.glyphIntervalTicks = Math.max(1, plugin.getConfig().getInt("skills.duelist.blood_ritual.glyph_interval_ticks", 5));
        this.glyphCirclePoints = Math.max(12, plugin.getConfig().getInt("skills.duelist.blood_ritual.glyph_circle_points", 64));
        this.glyphLinePoints = Math.max(4, plugin.getConfig().getInt("skills.duelist.blood_ritual.glyph_line_points", 20));
        this.chargeParticlesBase = Math.max(6, plugin.getConfig().getInt("skills.duelist.blood_ritual.charge_particles_base", 12));
        this.chargeParticlesPerLevel = Math.max(0, plugin.getConfig().getInt("skills.duelist.blood_ritual.charge_particles_per_level", 2));
        this.penaltyHealthPercent = Math.max(0.05, Math.min(0.95, plugin.getConfig().getDouble("skills.duelist.blood_ritual.penalty_health_percent", 0.50)));
        this.penaltyWeaknessSeconds = Math.max(1, plugin.getConfig().getInt("skills.duelist.blood_ritual.penalty_weakness_seconds", 8));
        this.penaltyWeaknessAmplifier = Math.max(0, plugin.getConfig().getInt("skills.duelist.blood_ritual.penalty_weakness_amplifier", 1));
        this.penaltyNauseaSeconds = Math.max(1, plugin.getConfig().getInt("skills.duelist.blood_ritual.penalty_nausea_seconds", 8));
        this.penaltyNauseaAmplifier = Math.max(0, plugin.getConfig().getInt("skills.duelist.blood_ritual.penalty_nausea_amplifier", 0));
    }

    @Override
    public String getId() {
        return "duelist_blood_ritual";
    }

    @Override
    public String getDisplayName() {
        return "§5Кровавый Ритуал";
    }

    @Override
    public double getManaCost(Player p) {
        return activationManaCost;
    }

    /**
     * Level 1 and below get no reduction. With the defaults, level 11 gives 18000 - 10*150 = 16500
     * ms. Level 74 gives 7050 ms, and from level 75 the 7000 ms floor applies.
     */
    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getDuelistLevel(p.getUniqueId());
        long reduced = cooldownMs - ((Math.max(0, level - 1)) * cooldownReducePerLevelMs);
        return Math.max(minCooldownMs, reduced);
    }

    /**
     * Mana here is the player's experience level. The checks run in the same order as in
     * getErrorMessage, so the message matches the first failing condition.
     */
    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DUELIST) return false;
        if (activeRituals.containsKey(p.getUniqueId())) return false;
        if (!hasRottenFlesh(p)) return false;
        return p.getLevel() >= activationManaCost;
    }

    /**
     * Returns null exactly when every check in canUse passes.
     */
    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DUELIST) {
            return "§cЭтот навык доступен только киту Ритуалист.";
        }
        if (activeRituals.containsKey(p.getUniqueId())) {
            return "§cРитуал уже активен.";
        }
        if (!hasRottenFlesh(p)) {
            return "§cНужна гнилая плоть для ритуала.";
        }
        if (p.getLevel() < activationManaCost) {
            return "§cНедостаточно маны! Нужно: " + activationManaCost + ", есть: " + p.getLevel();
        }
        return null;
    }

    /**
     * Only the offline and already-active checks are repeated here. The kit, flesh and level
     * checks of canUse are not re-run.
     */
    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;
        UUID playerId = p.getUniqueId();
        if (activeRituals.containsKey(playerId)) return;

        int level = Math.max(1, plugin.progress().getDuelistLevel(playerId));
        // With the defaults, 6 + (level-1)*0 gives 6 seconds at any level, which is 120 ticks.
        int durationSeconds = Math.max(1, durationSecondsBase + (Math.max(0, level - 1) * durationSecondsPerLevel));

        RitualState state = new RitualState();
        state.tick = 0;
        state.level = level;
        state.durationTicks = durationSeconds * 20;
        state.swirlPhase = 0.0;
        // The first run comes one tick later with tick 0. Because 0 satisfies both modulo checks,
        // a glyph is drawn and one flesh is consumed right away. The task runs on the main thread,
        // so it can't fire before the put below.
        state.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> tickRitual(playerId), 1L, 1L);

        activeRituals.put(playerId, state);

        Location fx = p.getLocation().clone().add(0, 1.0, 0);
        p.getWorld().spawnParticle(Particle.DUST, fx, 18, 0.28, 0.35, 0.28, 0.0, ritualDust(level));
        p.getWorld().spawnParticle(Particle.ENCHANT, fx, 20, 0.30, 0.35, 0.30, 0.03);
        p.getWorld().playSound(fx, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.9f, 1.25f);
        p.sendActionBar(Component.text("Кровавый Ритуал начат"));

        // Ритуал считается применением навыка.
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        // The cooldown starts when the ritual begins, not when it ends. With the defaults, an 18 s
        // cooldown over a 6 s ritual leaves 12 s after it finishes.
        skillManager.setCooldown(playerId, getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    /**
     * The order is validity checks, channel effects, visuals, sacrifice, then advancing and timing
     * out. With 120 ticks and an interval of 10, sacrifices happen at ticks 0, 10, …, 110. That is
     * 12 flesh, or 60 mana at 5 each.
     */
    private void tickRitual(UUID playerId) {
        RitualState state = activeRituals.get(playerId);
        // Guards against a run after stopRitual has already removed the state.
        if (state == null) return;

        Player p = Bukkit.getPlayer(playerId);
        if (p == null || !p.isOnline() || p.isDead()) {
            stopRitual(playerId, false);
            return;
        }
        if (plugin.kit().getKit(playerId) != KitManager.Kit.DUELIST) {
            stopRitual(playerId, false);
            return;
        }

        // These effects are re-applied each tick with short durations rather than removed on stop.
        // They wear off about 14 ticks after the ritual ends.
        applyChannelDebuffsAndShield(p);
        spawnAccumulationParticles(p, state.level, state.swirlPhase);
        if (state.tick % glyphIntervalTicks == 0) {
            spawnRitualGlyph(p.getLocation(), state.level);
        }

        if (state.tick % sacrificeIntervalTicks == 0) {
            boolean consumed = consumeOneRottenFlesh(p);
            // Without flesh the ritual ends with both the penalty effects and the normal finish
            // effects.
            if (!consumed) {
                applyNoFleshPenalty(p);
                stopRitual(playerId, true);
                return;
            }
            // If the mana service is absent, the level is raised directly, since level is what
            // canUse reads as mana.
            if (plugin.mana() != null) {
                plugin.mana().addXp(p, manaPerFlesh);
            } else {
                p.setLevel(Math.max(0, p.getLevel() + manaPerFlesh));
            }
            Location pulse = p.getLocation().clone().add(0, 1.05, 0);
            p.getWorld().spawnParticle(Particle.DUST, pulse, 12 + Math.max(0, state.level - 1) * 2, 0.30, 0.30, 0.30, 0.0, ritualDust(state.level));
            p.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, pulse, 8, 0.22, 0.22, 0.22, 0.02);
            p.getWorld().playSound(pulse, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.55f, 0.75f);
        }

        // The spiral turns 0.28 rad per tick, so a full turn takes about 22.4 ticks.
        state.tick++;
        state.swirlPhase += 0.28;
        if (state.tick >= state.durationTicks) {
            stopRitual(playerId, true);
        }
    }

    /**
     * All four effects are ambient, hide their particles and show an icon.
     */
    private void applyChannelDebuffsAndShield(Player p) {
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 14, resistanceAmplifier, true, false, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 14, absorptionAmplifier, true, false, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Math.max(5, channelBlindnessTicks), 0, true, false, true));
        // Почти "приковывает к месту": сильное замедление без полной блокировки.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 14, channelSlownessAmplifier, true, false, true));
    }

    private void applyNoFleshPenalty(Player p) {
        p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, penaltyWeaknessSeconds * 20, penaltyWeaknessAmplifier, true, false, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, penaltyNauseaSeconds * 20, penaltyNauseaAmplifier, true, false, true));

        // Health is cut by a fraction but can't drop below 0.5, so the penalty alone never kills.
        // At 20 health and 0.5, health goes to 10. At 0.6 health the result 0.3 is raised to 0.5.
        // The final value is capped at max health.
        double current = Math.max(0.1, p.getHealth());
        double next = Math.max(0.5, current * (1.0 - penaltyHealthPercent));
        p.setHealth(Math.min(p.getAttribute(Attribute.MAX_HEALTH).getValue(), next));

        Location fx = p.getLocation().clone().add(0, 1.0, 0);
        p.getWorld().spawnParticle(Particle.SMOKE, fx, 24, 0.35, 0.40, 0.35, 0.02);
        p.getWorld().spawnParticle(Particle.DUST, fx, 16, 0.30, 0.35, 0.30, 0.0, new Particle.DustOptions(Color.fromRGB(0x78282D), 1.4f));
        p.getWorld().playSound(fx, Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 0.7f);
        p.sendMessage("§cПлоть закончилась. Ритуал сорван.");
    }

    /**
     * The glyph follows the player's current feet position, raised 0.08 so it sits just above the
     * ground.
     */
    private void spawnRitualGlyph(Location origin, int level) {
        if (origin == null || origin.getWorld() == null) return;
        World world = origin.getWorld();
        Location center = origin.clone();
        center.setY(center.getY() + 0.08);

        Particle.DustOptions dust = ritualDust(level);
        drawCircle(world, center, ritualRadius, glyphCirclePoints, dust);
        drawPentagram(world, center, ritualRadius * 0.95, glyphLinePoints, dust);
    }

    /**
     * Points are spaced evenly by angle. With the default 64 points, neighbours are about 5.6
     * degrees apart.
     */
    private void drawCircle(World world, Location center, double radius, int points, Particle.DustOptions dust) {
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2.0 * i) / points;
            double x = center.getX() + Math.cos(angle) * radius;
            double z = center.getZ() + Math.sin(angle) * radius;
            Location point = new Location(world, x, center.getY(), z);
            world.spawnParticle(Particle.DUST, point, 1, 0.01, 0.01, 0.01, 0.0, dust);
        }
    }

    private void drawPentagram(World world, Location center, double radius, int linePoints, Particle.DustOptions dust) {
        Location[] vertices = new Location[5];
        for (int i = 0; i < 5; i++) {
            // Starting at -π/2 puts the first vertex on the negative Z side. The others follow
            // every 72 degrees.
            double angle = -Math.PI / 2.0 + (Math.PI * 2.0 * i) / 5.0;
            vertices[i] = new Location(
                    world,
                    center.getX() + Math.cos(angle) * radius,
                    center.getY(),
                    center.getZ() + Math.sin(angle) * radius
            );
        }
        // Visiting every second vertex and returning to 0 draws the five crossing lines of a star
        // rather than a pentagon.
        int[] order = {0, 2, 4, 1, 3, 0};
        for (int i = 0; i < order.length - 1; i++) {
            drawLine(world, vertices[order[i]], vertices[order[i + 1]], linePoints, dust);
        }
    }

    /**
     * The loop is inclusive, so each line spawns points+1 particles, both endpoints included.
     * Shared vertices get doubled particles: 21 per line, or 105 per star with the defaults.
     */
    private void drawLine(World world, Location from, Location to, int points, Particle.DustOptions dust) {
        Vector delta = to.toVector().subtract(from.toVector());
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            Location point = from.clone().add(delta.clone().multiply(t));
            world.spawnParticle(Particle.DUST, point, 1, 0.01, 0.01, 0.01, 0.0, dust);
        }
    }

    private void spawnAccumulationParticles(Player p, int level, double phase) {
        World world = p.getWorld();
        Location center = p.getLocation().clone().add(0, 0.25, 0);
        Particle.DustOptions dust = ritualDust(level);
        // At least 8 points. With the defaults, level 5 gives 12 + 4*2 = 20.
        int spiralPoints = Math.max(8, chargeParticlesBase + (Math.max(0, level - 1) * chargeParticlesPerLevel));
        for (int i = 0; i < spiralPoints; i++) {
            double step = (Math.PI * 2.0 * i) / spiralPoints + phase;
            // The radius wobbles between 0.50 and 0.55+0.05. The phase shifts the wobble each
            // tick.
            double radius = 0.55 + (Math.sin(phase + i * 0.45) * 0.05);
            double x = center.getX() + Math.cos(step) * radius;
            // i % 4 stacks the spiral on four heights: 0.10, 0.22, 0.34 and 0.46 above the centre.
            double y = center.getY() + 0.10 + (i % 4) * 0.12;
            double z = center.getZ() + Math.sin(step) * radius;
            world.spawnParticle(Particle.DUST, new Location(world, x, y, z), 1, 0.01, 0.01, 0.01, 0.0, dust);
            if (i % 3 == 0) {
                world.spawnParticle(Particle.ENCHANT, new Location(world, x, y, z), 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
    }

    /**
     * Searches the storage contents first, then the off-hand. Armour slots are not searched.
     */
    private boolean hasRottenFlesh(Player p) {
        if (p == null) return false;
        PlayerInventory inv = p.getInventory();
        for (ItemStack item : inv.getStorageContents()) {
            if (isRitualFuel(item)) return true;
        }
        ItemStack offHand = inv.getItemInOffHand();
        return isRitualFuel(offHand);
    }

    /**
     * Takes one item from the first matching storage slot, in slot order, before trying the
     * off-hand. An emptied stack becomes null, and the array is written back with
     * setStorageContents.
     */
    private boolean consumeOneRottenFlesh(Player p) {
        if (p == null) return false;
        PlayerInventory inv = p.getInventory();
        ItemStack[] storage = inv.getStorageContents();
        for (int i = 0; i < storage.length; i++) {
            ItemStack item = storage[i];
            if (!isRitualFuel(item)) continue;
            int amount = item.getAmount();
            if (amount <= 1) storage[i] = null;
            else item.setAmount(amount - 1);
            inv.setStorageContents(storage);
            return true;
        }
        ItemStack off = inv.getItemInOffHand();
        if (isRitualFuel(off)) {
            if (off.getAmount() <= 1) inv.setItemInOffHand(null);
            else {
                off.setAmount(off.getAmount() - 1);
                inv.setItemInOffHand(off);
            }
            return true;
        }
        return false;
    }

    /**
     * Only rotten flesh that the kit manager doesn't map to a skill id counts as fuel. If that
     * lookup throws, the item is treated as fuel.
     */
    private boolean isRitualFuel(ItemStack item) {
        if (item == null) return false;
        if (item.getType() != Material.ROTTEN_FLESH) return false;
        if (item.getAmount() <= 0) return false;
        // Защита от конфликта с предметными скиллами (не тратим их случайно).
        try {
            return plugin.kit() == null || plugin.kit().getSkillIdFromItem(item) == null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Removing the entry first makes repeated calls, such as death followed by quit, do nothing
     * after the first. Finish effects play only if the player is still online and withFinishFx is
     * set.
     */
    private void stopRitual(UUID playerId, boolean withFinishFx) {
        RitualState state = activeRituals.remove(playerId);
        if (state == null) return;
        Bukkit.getScheduler().cancelTask(state.taskId);

        Player p = Bukkit.getPlayer(playerId);
        if (p != null && p.isOnline() && withFinishFx) {
            Location fx = p.getLocation().clone().add(0, 1.0, 0);
            p.getWorld().spawnParticle(Particle.DUST, fx, 16, 0.30, 0.35, 0.30, 0.0, ritualDust(state.level));
            p.getWorld().spawnParticle(Particle.SMOKE, fx, 10, 0.25, 0.30, 0.25, 0.01);
            p.getWorld().playSound(fx, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.85f, 1.30f);
        }
    }

    private Particle.DustOptions ritualDust(int level) {
        // Size grows 0.05 per level above 1, from 1.15, and reaches the 1.9 cap at level 16.
        float size = (float) Math.min(1.9, 1.15 + Math.max(0, level - 1) * 0.05);
        return new Particle.DustOptions(RITUAL_COLOR, size);
    }

    /**
     * HIGHEST runs after lower-priority handlers, so the scaling applies to their final damage,
     * and cancelled events are skipped. Void damage is left alone. With the defaults, 10 damage
     * becomes 1.2. Anything scaling below 0.15 is raised to 0.15, so 0.5 damage becomes 0.15
     * instead of 0.06.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        RitualState state = activeRituals.get(p.getUniqueId());
        if (state == null) return;
        if (e.getCause() == EntityDamageEvent.DamageCause.VOID) return;
        double reduced = e.getDamage() * incomingDamageMultiplier;
        e.setDamage(Math.max(minimumDamageTaken, reduced));
    }

    /**
     * Ends the ritual quietly, with no effects, so the task doesn't outlive the session.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        stopRitual(e.getPlayer().getUniqueId(), false);
    }

    /**
     * Ends the ritual quietly when its player dies. tickRitual would also catch this through
     * isDead.
     */
    @EventHandler
    public void onDeath(EntityDeathEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        stopRitual(p.getUniqueId(), false);
    }

    @Override
    public void reset() {
        // The keys are copied to an array first because stopRitual removes entries from the map
        // during the loop. Config is reloaded only after every ritual is stopped.
        for (UUID playerId : activeRituals.keySet().toArray(new UUID[0])) {
            stopRitual(playerId, false);
        }
        loadConfig();
    }

    /**
     * Mutable state for one player's ritual. tick counts the ticks already run, durationTicks is
     * the stop point, taskId is the task to cancel, and swirlPhase is the spiral angle offset in
     * radians.
     */
    private static final class RitualState {
        int taskId;
        int tick;
        int durationTicks;
        int level;
        double swirlPhase;
    }
}
