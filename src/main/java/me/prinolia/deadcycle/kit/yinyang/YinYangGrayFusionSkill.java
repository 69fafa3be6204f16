/*
 * Runs a timed buff skill for the YinYang kit. canUse checks the kit, both energies and the XP
 * level, and activate spends the energy and marks fusion active for durationTicks. activate also
 * applies potion effects and starts a repeating aura task. While fusion is active, onDealDamage
 * adds flat bonus damage to the player's hits and heals the player, and the aura damages nearby
 * valid targets every 12 ticks. Aura task ids are kept per player in auraTasks, so a new
 * activation, the task's own checks, the delayed stop or a quit can cancel them. Config values are
 * read in the constructor and again on reset.
 */
package me.prinolia.deadcycle.kit.yinyang;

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
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class YinYangGrayFusionSkill implements Skill, Listener {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Holds at most one scheduler task id per player: startFusionAuraTask replaces the entry and
     * stopFusionAuraTask removes and cancels it.
     */
    private final Map<UUID, Integer> auraTasks = new HashMap<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int needEachEnergy;
    private int consumeEachEnergy;
    private int durationTicks;
    private double bonusDamage;
    private double lifeSteal;
    private double auraDamage;
    private double auraRadius;

    public YinYangGrayFusionSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
        // Registering here means onDealDamage and onQuit are live as soon as the skill object
        // exists.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Each value is clamped to a floor, so a low config value cannot go below it; for example
     * cooldown_min_ms set to 5000 still gives 12000.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.yinyang.gray_fusion.xp_cost", 36));
        this.cooldownMs = Math.max(2000L, plugin.getConfig().getLong("skills.yinyang.gray_fusion.cooldown_ms", 28000));
        this.cooldownReducePerLevelMs = Math.max(0L,
                plugin.getConfig().getLong("skills.yinyang.gray_fusion.cooldown_reduce_per_level_ms", 220));
        this.minCooldownMs = Math.max(12000L,
                plugin.getConfig().getLong("skills.yinyang.gray_fusion.cooldown_min_ms", 16000));
        this.needEachEnergy = Math.max(20, plugin.getConfig().getInt("skills.yinyang.gray_fusion.need_each_energy", 60));
        this.consumeEachEnergy = Math.max(10,
                plugin.getConfig().getInt("skills.yinyang.gray_fusion.consume_each_energy", 55));
        this.durationTicks = Math.max(40, plugin.getConfig().getInt("skills.yinyang.gray_fusion.duration_ticks", 180));
        this.bonusDamage = Math.max(0.5, plugin.getConfig().getDouble("skills.yinyang.gray_fusion.bonus_damage", 2.0));
        this.lifeSteal = Math.max(0.3, plugin.getConfig().getDouble("skills.yinyang.gray_fusion.life_steal", 1.2));
        this.auraDamage = Math.max(0.1, plugin.getConfig().getDouble("skills.yinyang.gray_fusion.aura_damage", 1.4));
        this.auraRadius = Math.max(2.0, plugin.getConfig().getDouble("skills.yinyang.gray_fusion.aura_radius", 3.2));
    }

    @Override
    public String getId() {
        return "yinyang_gray_fusion";
    }

    @Override
    public String getDisplayName() {
        return "§7Серое Слияние";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        // Level 0 or 1 gets no reduction because of the Math.max(0, level - 1) term.
        int level = plugin.progress().getYinYangLevel(p.getUniqueId());
        // With defaults at level 10: 28000 - 9 * 220 = 26020 ms; at level 56: 28000 - 55 * 220 =
        // 15900, which the next line raises to the 16000 floor.
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline())
            return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG)
            return false;
        if (YinYangFlowManager.isFusionActive(p.getUniqueId()))
            return false;
        if (!YinYangFlowManager.canFusion(p.getUniqueId(), needEachEnergy))
            return false;
        // The cost is compared with the player's XP level, not with XP points.
        return p.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline())
            return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG)
            return "§cЭтот навык доступен только киту Инь-Ян.";
        if (YinYangFlowManager.isFusionActive(p.getUniqueId()))
            return "§cСерое Слияние уже активно.";
        if (!YinYangFlowManager.canFusion(p.getUniqueId(), needEachEnergy)) {
            return "§cНужно накопить энергию: Инь " + needEachEnergy + " и Ян " + needEachEnergy + ".";
        }
        if (p.getLevel() < manaCost)
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline())
            return;
        UUID id = p.getUniqueId();
        YinYangFlowManager.spendForFusion(id, consumeEachEnergy);
        // Ticks become milliseconds at 50 ms per tick, so the default 180 ticks gives 9000 ms of
        // fusion.
        YinYangFlowManager.activateFusion(id, durationTicks * 50L);

        int level = plugin.progress().getYinYangLevel(id);
        // Amplifiers are zero-based, so 1 is Speed II and 2 is Speed III; Strength uses 1 (level
        // II) and Resistance uses 0 (level I).
        int speedAmp = level >= 7 ? 2 : 1;
        p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, durationTicks, 1, true, false, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, speedAmp, true, false, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 0, true, false, true));

        // The effects are raised one block above the feet to about body height.
        Location fx = p.getLocation().clone().add(0, 1, 0);
        p.getWorld().spawnParticle(Particle.EXPLOSION, fx, 3, 0.28, 0.18, 0.28, 0);
        p.getWorld().spawnParticle(Particle.DUST, fx, 30, 0.4, 0.3, 0.4,
                new Particle.DustOptions(Color.fromRGB(134, 134, 134), 1.4f));
        p.getWorld().spawnParticle(Particle.SMOKE, fx, 24, 0.36, 0.3, 0.36, 0.03);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.7f, 1.55f);
        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 0.8f);

        startFusionAuraTask(id);
        p.sendActionBar(Component.text("Серое Слияние активировано"));
        p.sendMessage(YinYangFlowManager.buildHud(id));
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }
        // The cooldown is stored as an absolute expiry time in epoch milliseconds.
        skillManager.setCooldown(id, getId(), System.currentTimeMillis() + getCooldownMs(p));

        // By default this runs 182 ticks later. The aura also stops itself once isFusionActive
        // turns false, so this call ends any task still running after that.
        Bukkit.getScheduler().runTaskLater(plugin, () -> stopFusionAuraTask(id), Math.max(1, durationTicks) + 2L);
    }

    @EventHandler
    public void onDealDamage(EntityDamageByEntityEvent e) {
        // Only a Player as direct damager counts, so projectile hits, whose damager is the
        // projectile entity, get no bonus.
        if (!(e.getDamager() instanceof Player attacker))
            return;
        UUID attackerId = attacker.getUniqueId();
        if (!YinYangFlowManager.isFusionActive(attackerId))
            return;
        if (!(e.getEntity() instanceof LivingEntity target))
            return;
        if (!YinYangCombatUtil.isValidTarget(plugin, attacker, target))
            return;

        // The bonus and the heal are flat per hit: a 6.0 hit becomes 8.0 and heals 1.2 with the
        // defaults.
        e.setDamage(e.getDamage() + bonusDamage);
        // If the attribute is missing, the heal is capped at the vanilla 20.0.
        double maxHealth = 20.0;
        if (attacker.getAttribute(Attribute.MAX_HEALTH) != null) {
            maxHealth = attacker.getAttribute(Attribute.MAX_HEALTH).getValue();
        }
        attacker.setHealth(Math.min(maxHealth, attacker.getHealth() + lifeSteal));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Flow state is cleared and the aura is cancelled, so no repeating task outlives the
        // player's session.
        UUID id = e.getPlayer().getUniqueId();
        YinYangFlowManager.clear(id);
        stopFusionAuraTask(id);
    }

    private void startFusionAuraTask(UUID playerId) {
        // Any earlier task for this player is cancelled first, so a new activation cannot leave an
        // orphaned repeating task.
        stopFusionAuraTask(playerId);
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            Player p = Bukkit.getPlayer(playerId);
            // These checks run on every pulse, and the task cancels itself through the map when
            // the player is gone or dead, fusion has ended, or the kit has changed.
            if (p == null || !p.isOnline() || p.isDead()) {
                stopFusionAuraTask(playerId);
                return;
            }
            if (!YinYangFlowManager.isFusionActive(playerId)
                    || plugin.kit().getKit(playerId) != KitManager.Kit.YINYANG) {
                stopFusionAuraTask(playerId);
                return;
            }

            Location base = p.getLocation().clone().add(0, 1, 0);
            p.getWorld().spawnParticle(Particle.DUST, base, 18, 0.38, 0.2, 0.38,
                    new Particle.DustOptions(Color.fromRGB(120, 120, 120), 1.25f));
            p.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, base, 8, 0.25, 0.2, 0.25, 0.01);
            p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.28f, 1.8f);

            // The search is a box, not a sphere: half-extents auraRadius, 2.6 and auraRadius,
            // giving 6.4 by 5.2 by 6.4 blocks with the defaults.
            for (Entity near : p.getWorld().getNearbyEntities(p.getLocation(), auraRadius, 2.6, auraRadius)) {
                if (!(near instanceof LivingEntity target))
                    continue;
                if (!YinYangCombatUtil.isValidTarget(plugin, p, target))
                    continue;
                // Passing p as the source raises an entity damage event with p as damager, so
                // onDealDamage also adds bonusDamage and life steal to each aura hit: 1.4 + 2.0 =
                // 3.4 damage and 1.2 healing per target per pulse.
                target.damage(auraDamage, p);
            }
        }, 0L, 12L);
        auraTasks.put(playerId, taskId);
    }

    private void stopFusionAuraTask(UUID playerId) {
        Integer taskId = auraTasks.remove(playerId);
        // A negative id is the scheduler's failure value, so there is nothing to cancel.
        if (taskId == null || taskId < 0)
            return;
        Bukkit.getScheduler().cancelTask(taskId);
    }

    @Override
    public void reset() {
        // The running aura lambdas and the damage handler read these fields live, so reloaded
        // radius and damage values apply to an aura that is already running.
        loadConfig();
    }
}
