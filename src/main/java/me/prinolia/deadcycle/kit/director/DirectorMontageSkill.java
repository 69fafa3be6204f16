/*
 * Implements the Director kit skill. On activation it snapshots nearby eligible targets and then
 * repeatedly teleports the player behind one of them, striking it once per scheduler step.
 * activate builds the target list once through collectTargets, sorted nearest first. A repeating
 * sync task then uses pickTarget to rotate through that list, and isValidTarget rechecks each pick
 * before the strike. montageTasks records the running task per player: canUse refuses while an
 * entry exists, and the task removes its own entry when it ends. reset reloads configuration and
 * cancels every running montage.
 */
package me.prinolia.deadcycle.kit.director;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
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

public class DirectorMontageSkill implements Skill {

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Maps a player's UUID to the Bukkit scheduler task id of their running montage; an entry is
     * removed by the task itself on any exit path, or by cancelTask.
     */
    private final ConcurrentHashMap<UUID, Integer> montageTasks = new ConcurrentHashMap<>();

    /**
     * Compared against the player's experience level (getLevel), not a separate mana value.
     */
    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double radius;
    private double damageBase;
    private double damagePerLevel;
    private int stepTicks;

    public DirectorMontageSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value is clamped to a floor, so a config cooldown_ms of 1000 becomes 3000, and
     * step_ticks of 1 becomes 2.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.director.montage.xp_cost", 30));
        this.cooldownMs = Math.max(3000L,
            plugin.getConfig().getLong("skills.director.montage.cooldown_ms", 24000L));
        this.cooldownReducePerLevelMs = Math.max(0L,
            plugin.getConfig().getLong("skills.director.montage.cooldown_reduce_per_level_ms", 200L));
        this.minCooldownMs = Math.max(5000L,
            plugin.getConfig().getLong("skills.director.montage.cooldown_min_ms", 13000L));
        this.radius = Math.max(6.0, plugin.getConfig().getDouble("skills.director.montage.radius", 13.0));
        this.damageBase = Math.max(0.0, plugin.getConfig().getDouble("skills.director.montage.damage_base", 5.0));
        this.damagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.director.montage.damage_per_level", 0.45));
        this.stepTicks = Math.max(2, plugin.getConfig().getInt("skills.director.montage.step_ticks", 5));
    }

    @Override
    public String getId() {
        return "director_montage";
    }

    @Override
    public String getDisplayName() {
        return "§cМонтаж Удара";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getDirectorLevel(p.getUniqueId());
        // Levels 0 and 1 get no reduction. With defaults, level 11 gives 24000 - 10*200 = 22000
        // ms, while level 60 gives 12200, which is raised to the 13000 floor.
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DIRECTOR) {
            return false;
        }
        // Blocks a second activation while this player's montage task is still registered.
        if (montageTasks.containsKey(p.getUniqueId())) {
            return false;
        }
        return p.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DIRECTOR) {
            return "§cЭтот навык доступен только киту Режиссёр Реальности.";
        }
        if (montageTasks.containsKey(p.getUniqueId())) {
            return "§cМонтаж уже идёт.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }

        UUID ownerId = p.getUniqueId();
        // Clears any leftover task for this player before a new one is scheduled.
        cancelTask(ownerId);

        int level = plugin.progress().getDirectorLevel(ownerId);
        // Hit count grows by one every two levels from 3 and is capped at 7: level 1 gives 3,
        // level 5 gives 5, level 9 and up gives 7. Damage at level 5 is 5.0 + 4*0.45 = 6.8.
        int maxHits = Math.min(7, 3 + Math.max(0, level - 1) / 2);
        double hitDamage = damageBase + Math.max(0, level - 1) * damagePerLevel;
        // Targets are gathered once here; entities arriving later are never added to this montage.
        List<LivingEntity> targets = collectTargets(p, radius);

        // With no targets the player only gets a forward dash. The task below is still scheduled,
        // and its first run finds no target and stops, while the cooldown is still applied.
        if (targets.isEmpty()) {
            Vector dash = p.getLocation().getDirection().setY(0);
            // Looking straight up or down leaves a zero horizontal vector, so +Z is used rather
            // than normalizing zero.
            if (dash.lengthSquared() < 0.0001) {
                dash = new Vector(0, 0, 1);
            }
            p.setVelocity(dash.normalize().multiply(1.25).setY(0.18));
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.9f, 1.2f);
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.7f, 1.5f);
        }

        // Resistance II lasts long enough for every step plus margin: stepTicks 5 and maxHits 5
        // give 5*7 = 35 ticks.
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, stepTicks * (maxHits + 2), 1, true, false, true));

        // Single-element arrays let the lambda advance the step counter and read the task id that
        // is only known after scheduling.
        final int[] step = {0};
        final int[] taskRef = {-1};
        // Delay 0 means the first run happens on the next server tick, then every stepTicks ticks.
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // Each exit path below cancels the task and removes the map entry, so canUse allows
            // the skill again.
            Player owner = Bukkit.getPlayer(ownerId);
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                int id = taskRef[0];
                if (id >= 0) {
                    Bukkit.getScheduler().cancelTask(id);
                }
                montageTasks.remove(ownerId);
                return;
            }

            if (plugin.kit().getKit(ownerId) != KitManager.Kit.DIRECTOR) {
                int id = taskRef[0];
                if (id >= 0) {
                    Bukkit.getScheduler().cancelTask(id);
                }
                montageTasks.remove(ownerId);
                return;
            }

            // After maxHits strikes one more run plays the finisher sound and stops, so the task
            // runs maxHits + 1 times in total.
            if (step[0] >= maxHits) {
                owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.8f);
                int id = taskRef[0];
                if (id >= 0) {
                    Bukkit.getScheduler().cancelTask(id);
                }
                montageTasks.remove(ownerId);
                return;
            }

            // The starting index shifts with step, so with three valid targets and five hits the
            // order is t0, t1, t2, t0, t1.
            LivingEntity target = pickTarget(owner, targets, step[0]);
            if (target == null) {
                int id = taskRef[0];
                if (id >= 0) {
                    Bukkit.getScheduler().cancelTask(id);
                }
                montageTasks.remove(ownerId);
                return;
            }

            Location tp = target.getLocation().clone();
            // The player lands 1.1 blocks behind the direction the target faces. The fallback is
            // the player's own facing, then +Z.
            Vector backward = target.getLocation().getDirection().setY(0);
            if (backward.lengthSquared() < 0.0001) {
                backward = owner.getLocation().getDirection().setY(0);
            }
            if (backward.lengthSquared() < 0.0001) {
                backward = new Vector(0, 0, 1);
            }
            tp.subtract(backward.normalize().multiply(1.1));
            // Height is pinned just above the target's feet, regardless of where the player was.
            tp.setY(target.getLocation().getY() + 0.05);

            owner.teleport(tp);
            // Clearing fall distance and velocity stops the repeated teleports from building up
            // fall damage or carrying the dash momentum.
            owner.setFallDistance(0f);
            owner.setVelocity(new Vector(0, 0, 0));

            target.damage(hitDamage, owner);
            // Knockback keeps 30% of the target's current velocity and adds a push along the
            // player's look direction with a small lift.
            target.setVelocity(target.getVelocity().multiply(0.3).add(owner.getLocation().getDirection().multiply(0.55).setY(0.10)));
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 30, 0, true, false, true));

            owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.5f);
            owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.7f, 1.65f);
            step[0]++;
        }, 0L, stepTicks);

        // Stored so that cancelTask and reset can stop this montage from outside the task.
        taskRef[0] = taskId;
        montageTasks.put(ownerId, taskId);

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        // The cooldown starts at activation, not when the montage finishes.
        long cooldown = getCooldownMs(p);
        skillManager.setCooldown(ownerId, getId(), System.currentTimeMillis() + cooldown);
    }

    private List<LivingEntity> collectTargets(Player owner, double range) {
        List<LivingEntity> targets = new ArrayList<>();
        // Horizontal reach is the configured radius, but the vertical half-height is fixed at 4.5
        // blocks.
        for (Entity entity : owner.getWorld().getNearbyEntities(owner.getLocation(), range, 4.5, range)) {
            if (!(entity instanceof LivingEntity target)) {
                continue;
            }
            if (isValidTarget(owner, target)) {
                targets.add(target);
            }
        }
        // Nearest first, measured by squared distance at activation time.
        targets.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(owner.getLocation())));
        return targets;
    }

    /**
     * Tries each entry at most once, starting at step modulo size, and skips dead or no longer
     * eligible entries. An empty list, or one where every entry fails, returns null.
     */
    private LivingEntity pickTarget(Player owner, List<LivingEntity> targets, int step) {
        for (int i = 0; i < targets.size(); i++) {
            LivingEntity target = targets.get((i + step) % targets.size());
            if (target == null || !target.isValid() || target.isDead()) {
                continue;
            }
            if (isValidTarget(owner, target)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Non-player targets qualify if they are a Monster, a marked boss zombie, or carry the clone
     * or summon mark. Players are never valid in spectator mode.
     */
    private boolean isValidTarget(Player source, LivingEntity target) {
        if (source == null || target == null) {
            return false;
        }
        if (target.getUniqueId().equals(source.getUniqueId())) {
            return false;
        }
        if (!target.isValid() || target.isDead()) {
            return false;
        }

        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) {
                return false;
            }
            // Duel permission is checked first. Otherwise, during an active boss duel both players
            // must be duel participants, and outside a duel players are not targeted.
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) {
                return true;
            }
            if (plugin.bossDuel() != null && plugin.bossDuel().isDuelActive()) {
                return plugin.bossDuel().isDuelPlayer(source.getUniqueId()) && plugin.bossDuel().isDuelPlayer(other.getUniqueId());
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

    private boolean isBoss(LivingEntity target) {
        // Only zombies are checked. A boss or mini-boss is recognised by a byte value of 1 under
        // that manager's key, and each check is skipped when its manager is null.
        if (!(target instanceof Zombie zombie)) {
            return false;
        }
        if (plugin.bossDuel() != null) {
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == 1) {
                return true;
            }
        }
        if (plugin.miniBoss() != null) {
            Byte miniMark = zombie.getPersistentDataContainer().get(plugin.miniBoss().miniBossMarkKey(), PersistentDataType.BYTE);
            return miniMark != null && miniMark == 1;
        }
        return false;
    }

    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        // Same byte-1 mark convention, read from the clone kit key and then the summoner kit key.
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == 1) {
                return true;
            }
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            return summonMark != null && summonMark == 1;
        }
        return false;
    }

    private void cancelTask(UUID ownerId) {
        // Removing the entry before cancelling keeps canUse from seeing a stale task.
        Integer taskId = montageTasks.remove(ownerId);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    @Override
    public void reset() {
        loadConfig();
        // Keys are copied to an array first because cancelTask removes entries from the map during
        // the loop.
        for (UUID ownerId : montageTasks.keySet().toArray(new UUID[0])) {
            cancelTask(ownerId);
        }
    }
}
