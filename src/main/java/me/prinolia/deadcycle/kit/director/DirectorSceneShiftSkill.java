/*
 * Swaps the caster's position with a living entity in their line of sight, then damages and shoves
 * it and plays a spinning ring of block displays at both former spots. canUse and getErrorMessage
 * run the same checks in the same order: kit, the short post-swap lockout, experience level as
 * mana, and a target in sight. activate traces the target again rather than reusing an earlier
 * check. The sets recentSwap, fxTasks and fxDisplays are shared by activation, the scheduled tasks
 * and reset, which reloads config and tears down any effects still running.
 */
package me.prinolia.deadcycle.kit.director;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class DirectorSceneShiftSkill implements Skill {

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Holds casters for 12 ticks after a swap so canUse refuses them; this is separate from the
     * cooldown kept by skillManager.
     */
    private final Set<UUID> recentSwap = new HashSet<>();
    /**
     * Ids of ring animation tasks still running, kept so reset can cancel them early.
     */
    private final Set<Integer> fxTasks = new HashSet<>();
    /**
     * UUIDs of ring displays still in the world; only ids are stored, so reset looks each one up
     * again.
     */
    private final Set<UUID> fxDisplays = new HashSet<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double range;
    private double swapDamageBase;
    private double swapDamagePerLevel;

    public DirectorSceneShiftSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    private void loadConfig() {
        // Each value is clamped to a floor. For example, a configured cooldown of 1000 becomes
        // 2500 and a range of 3.0 becomes 6.0. manaCost is compared against the player's
        // experience level.
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.director.scene_shift.xp_cost", 20));
        this.cooldownMs = Math.max(2500L, plugin.getConfig().getLong("skills.director.scene_shift.cooldown_ms", 18000L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.director.scene_shift.cooldown_reduce_per_level_ms", 180L));
        this.minCooldownMs = Math.max(3500L, plugin.getConfig().getLong("skills.director.scene_shift.cooldown_min_ms", 9000L));
        this.range = Math.max(6.0, plugin.getConfig().getDouble("skills.director.scene_shift.range", 22.0));
        this.swapDamageBase = Math.max(0.0, plugin.getConfig().getDouble("skills.director.scene_shift.damage_base", 4.0));
        this.swapDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.director.scene_shift.damage_per_level", 0.40));
    }

    @Override
    public String getId() {
        return "director_scene_shift";
    }

    @Override
    public String getDisplayName() {
        return "§dСмена Сцены";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getDirectorLevel(p.getUniqueId());
        // Level 1 gets no reduction. With defaults, level 11 gives 18000 - 10*180 = 16200 ms, and
        // the 9000 ms floor is reached at level 51.
        long reduced = cooldownMs - (Math.max(0, level - 1) * cooldownReducePerLevelMs);
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DIRECTOR) return false;
        if (recentSwap.contains(p.getUniqueId())) return false;
        if (p.getLevel() < manaCost) return false;
        // Because this runs a ray trace, the check also fails whenever nothing valid is aimed at.
        return findTarget(p) != null;
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DIRECTOR) {
            return "§cЭтот навык доступен только киту Режиссёр Реальности.";
        }
        if (recentSwap.contains(p.getUniqueId())) {
            return "§cСцена ещё стабилизируется после прошлой смены.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        if (findTarget(p) == null) {
            return "§cНет подходящей цели в прицеле.";
        }
        // A null result means no error; the message matches the first failing condition in
        // canUse's order.
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;
        // The target is traced again because the player's view may have moved since canUse.
        LivingEntity target = findTarget(p);
        if (target == null) return;

        int level = plugin.progress().getDirectorLevel(p.getUniqueId());
        // With defaults at level 6: 4.0 + 5*0.40 = 6.0 damage.
        double damage = swapDamageBase + (Math.max(0, level - 1) * swapDamagePerLevel);

        // Both positions are captured before either teleport, because after the first one the
        // player already stands at the target's spot.
        Location playerFrom = p.getLocation().clone();
        Location targetFrom = target.getLocation().clone();

        p.teleport(targetFrom);
        target.teleport(playerFrom);
        // Passing p as the source attributes the damage to the caster.
        target.damage(damage, p);

        // The push points horizontally from the player to the target's new spot. If the two
        // overlap, it falls back to the player's facing. If that is vertical as well, there is no
        // push, which avoids normalizing a zero vector.
        Vector knock = target.getLocation().toVector().subtract(p.getLocation().toVector()).setY(0);
        if (knock.lengthSquared() < 0.0001) {
            knock = p.getLocation().getDirection().setY(0);
        }
        if (knock.lengthSquared() >= 0.0001) {
            // Adds 0.55 blocks/tick horizontally plus a fixed 0.12 upward to the target's existing
            // velocity.
            target.setVelocity(target.getVelocity().add(knock.normalize().multiply(0.55).setY(0.12)));
        }

        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1.0f, 1.15f);
        p.getWorld().playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.9f, 0.75f);
        // Opposite spinStep signs make the two rings turn in opposite directions; each has 16
        // displays and lasts 34 ticks.
        spawnStageRing(playerFrom, Material.PURPLE_STAINED_GLASS, 16, 1.85, 34, 0.16);
        spawnStageRing(targetFrom, Material.TINTED_GLASS, 16, 1.85, 34, -0.16);

        // The lockout clears after 12 ticks, about 0.6 s at 20 ticks per second.
        recentSwap.add(p.getUniqueId());
        Bukkit.getScheduler().runTaskLater(plugin, () -> recentSwap.remove(p.getUniqueId()), 12L);

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        long cooldown = getCooldownMs(p);
        // The cooldown is stored as an absolute expiry time in epoch milliseconds.
        skillManager.setCooldown(p.getUniqueId(), getId(), System.currentTimeMillis() + cooldown);
    }

    private LivingEntity findTarget(Player source) {
        Location eye = source.getEyeLocation();
        Vector dir = eye.getDirection();

        // A ray size of 0.35 widens the trace, and the hit is the first filtered entity within
        // range. The filter's self check matters because the ray starts inside the caster's own
        // box.
        RayTraceResult hit = source.getWorld().rayTraceEntities(
                eye,
                dir,
                range,
                0.35,
                entity -> {
                    if (!(entity instanceof LivingEntity candidate)) return false;
                    return isValidTarget(source, candidate);
                }
        );

        if (hit == null || !(hit.getHitEntity() instanceof LivingEntity living)) {
            return null;
        }
        return living;
    }

    private void spawnStageRing(Location center,
                                Material material,
                                int points,
                                double radius,
                                int lifeTicks,
                                double spinStep) {
        // Returns without spawning anything when there is no world, no points, or lifeTicks is 1
        // or less.
        if (center == null || center.getWorld() == null || points <= 0 || lifeTicks <= 1) return;
        World world = center.getWorld();
        List<BlockDisplay> displays = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced; 16 points sit 22.5 degrees apart.
            double angle = (2.0 * Math.PI * i) / points;
            Location spawn = center.clone().add(Math.cos(angle) * radius, 0.35, Math.sin(angle) * radius);
            BlockDisplay d = world.spawn(spawn, BlockDisplay.class);
            d.setBlock(Bukkit.createBlockData(material));
            d.setInvulnerable(true);
            d.setGravity(false);
            // Non-persistent, so the displays are not saved with their chunk if left behind.
            d.setPersistent(false);
            displays.add(d);
            fxDisplays.add(d.getUniqueId());
        }

        // Single-element arrays let the lambda advance the frame and read the task id, which is
        // only known once scheduling returns.
        int[] frame = {0};
        int[] taskIdRef = {-1};
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            frame[0]++;
            // With lifeTicks 34, frames 1 to 33 animate; on frame 34 the displays are removed and
            // the task cancels itself. The id check skips cancelling if the id has not been stored
            // yet.
            if (frame[0] >= lifeTicks) {
                removeDisplays(displays);
                int id = taskIdRef[0];
                if (id >= 0) {
                    fxTasks.remove(id);
                    Bukkit.getScheduler().cancelTask(id);
                }
                return;
            }

            for (int index = 0; index < displays.size(); index++) {
                BlockDisplay display = displays.get(index);
                if (display == null || !display.isValid()) continue;
                // The angle advances by spinStep each frame: at 0.16 rad per tick, the ring turns
                // about 5.3 rad over 33 frames.
                double spinAngle = ((2.0 * Math.PI * index) / points) + (frame[0] * spinStep);
                // Height bobs between -0.10 and 0.80, centred on 0.35; the 0.7 phase step per
                // index makes a wave run around the ring.
                double y = 0.35 + Math.sin((frame[0] * 0.22) + (index * 0.7)) * 0.45;
                Location to = center.clone().add(Math.cos(spinAngle) * radius, y, Math.sin(spinAngle) * radius);
                display.teleport(to);
            }
        }, 0L, 1L);

        taskIdRef[0] = taskId;
        fxTasks.add(taskId);
    }

    /**
     * A duel that allows damage accepts a player anywhere; otherwise, when lobby flow is enabled,
     * both players must be in game worlds. Among non-players, only monsters, marked bosses and
     * marked companions pass, so other mobs are rejected.
     */
    private boolean isValidTarget(Player source, LivingEntity target) {
        if (source == null || target == null) return false;
        if (target.getUniqueId().equals(source.getUniqueId())) return false;
        if (!target.isValid() || target.isDead()) return false;
        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) return false;
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) {
                return true;
            }
            if (plugin.lobbyFlow() != null && plugin.lobbyFlow().isEnabled()) {
                if (!plugin.lobbyFlow().isGameWorld(source.getWorld())) return false;
                if (!plugin.lobbyFlow().isGameWorld(other.getWorld())) return false;
            }
            return true;
        }
        if (target instanceof Monster) return true;
        if (isBoss(target)) return true;
        return isPlayerOwnedCompanion(target);
    }

    /**
     * Only zombies carrying byte 1 under the boss key or the mini-boss key count.
     */
    private boolean isBoss(LivingEntity target) {
        if (!(target instanceof Zombie zombie)) return false;
        if (plugin.bossDuel() != null) {
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == (byte) 1) return true;
        }
        if (plugin.miniBoss() != null) {
            Byte miniMark = zombie.getPersistentDataContainer().get(plugin.miniBoss().miniBossMarkKey(), PersistentDataType.BYTE);
            return miniMark != null && miniMark == (byte) 1;
        }
        return false;
    }

    /**
     * A byte 1 under either the clone key or the summon key qualifies. No owner is compared here,
     * so the caster's own companions also pass.
     */
    private boolean isPlayerOwnedCompanion(LivingEntity target) {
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

    /**
     * Each id leaves fxDisplays even when its entity is already invalid, so the set keeps no dead
     * ids.
     */
    private void removeDisplays(List<BlockDisplay> displays) {
        for (BlockDisplay display : displays) {
            if (display == null) continue;
            fxDisplays.remove(display.getUniqueId());
            if (display.isValid()) {
                display.remove();
            }
        }
    }

    @Override
    public void reset() {
        loadConfig();
        // Iterating over array copies allows removing from the sets inside the loop.
        for (int taskId : fxTasks.toArray(new Integer[0])) {
            Bukkit.getScheduler().cancelTask(taskId);
            fxTasks.remove(taskId);
        }
        for (UUID displayId : fxDisplays.toArray(new UUID[0])) {
            // Ids whose entity is already gone are simply dropped from the set.
            Entity entity = Bukkit.getEntity(displayId);
            if (entity instanceof BlockDisplay display && display.isValid()) {
                display.remove();
            }
            fxDisplays.remove(displayId);
        }
        recentSwap.clear();
    }
}
