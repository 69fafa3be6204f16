/*
 * Runs a Director-kit skill that spawns a ring of block-display shards around the player, orbits
 * them for a charge period, then fires them forward to damage and knock back the first valid
 * creature each one touches. activate builds the shards and starts one repeating sync task per
 * owner, which moves the shards every tick until the life limit passes, every shard is spent, the
 * owner leaves or dies, or the owner's kit changes. activeTasks and activeShards, keyed by owner
 * UUID, let a new activation or reset cancel an earlier run and remove its displays. The cooldown
 * is recorded through SkillManager when activation succeeds.
 */
package me.prinolia.deadcycle.kit.director;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class DirectorPropSurgeSkill implements Skill {

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Owner UUID to scheduler task id; while an entry exists, canUse and getErrorMessage refuse a
     * second cast.
     */
    private final Map<UUID, Integer> activeTasks = new HashMap<>();
    /**
     * Owner UUID to the shard list of that owner's run, so cancelTask can remove displays that the
     * task itself has not yet disposed.
     */
    private final Map<UUID, List<Shard>> activeShards = new HashMap<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int shardCount;
    private int chargeTicks;
    private int lifeTicks;
    private double hitDamageBase;
    private double hitDamagePerLevel;

    public DirectorPropSurgeSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value is clamped to a floor, so bad config cannot give zero shards or a negative
     * cooldown. lifeTicks is at least chargeTicks + 10, which guarantees at least ten flight ticks
     * after launch.
     */
    private void loadConfig() {
        manaCost = Math.max(1, plugin.getConfig().getInt("skills.director.prop_surge.xp_cost", 28));
        cooldownMs = Math.max(2500L, plugin.getConfig().getLong("skills.director.prop_surge.cooldown_ms", 22000L));
        cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.director.prop_surge.cooldown_reduce_per_level_ms", 200L));
        minCooldownMs = Math.max(4500L, plugin.getConfig().getLong("skills.director.prop_surge.cooldown_min_ms", 12000L));
        shardCount = Math.max(4, plugin.getConfig().getInt("skills.director.prop_surge.shard_count", 8));
        chargeTicks = Math.max(6, plugin.getConfig().getInt("skills.director.prop_surge.charge_ticks", 14));
        lifeTicks = Math.max(chargeTicks + 10, plugin.getConfig().getInt("skills.director.prop_surge.life_ticks", 44));
        hitDamageBase = Math.max(0.0, plugin.getConfig().getDouble("skills.director.prop_surge.hit_damage_base", 3.0));
        hitDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.director.prop_surge.hit_damage_per_level", 0.35));
    }

    @Override
    public String getId() {
        return "director_prop_surge";
    }

    @Override
    public String getDisplayName() {
        return "§6Шторм Реквизита";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        // Levels above 1 reduce the cooldown linearly, down to minCooldownMs. With defaults, level
        // 11 gives 22000 - 10*200 = 20000 ms, and the 12000 ms floor is reached at level 41.
        int level = plugin.progress().getDirectorLevel(p.getUniqueId());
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
        if (activeTasks.containsKey(p.getUniqueId())) {
            return false;
        }
        // Mana here is the player's experience level; this method only compares it and takes
        // nothing.
        return p.getLevel() >= manaCost;
    }

    /**
     * Checks run in the same order as canUse, so the returned message names the first failing
     * condition; null means canUse would pass.
     */
    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DIRECTOR) {
            return "§cЭтот навык доступен только киту Режиссёр Реальности.";
        }
        if (activeTasks.containsKey(p.getUniqueId())) {
            return "§cШторм реквизита уже активен.";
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
        // Clears any earlier run for this owner before new shards are spawned.
        cancelTask(ownerId);

        int level = plugin.progress().getDirectorLevel(ownerId);
        // Example: at level 5 with defaults, damage is 3.0 + 4*0.35 = 4.4 per hit.
        double damage = hitDamageBase + Math.max(0, level - 1) * hitDamagePerLevel;
        List<Shard> shards = spawnShards(p.getLocation(), shardCount);
        if (shards.isEmpty()) {
            // If no shards could be spawned, nothing is scheduled and no cooldown is set.
            return;
        }

        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 1.0f, 1.25f);
        p.getWorld().playSound(p.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_1, 0.8f, 1.7f);

        // One-element arrays let the lambda change the frame counter and read the task id, which
        // is only known after scheduling returns.
        int[] frame = new int[]{0};
        int[] taskIdRef = new int[]{-1};
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            frame[0]++;

            Player owner = Bukkit.getPlayer(ownerId);
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                disposeShards(shards);
                int id = taskIdRef[0];
                // An id of -1 means the id has not been stored yet; in that case the task is not
                // cancelled and no map entry is touched.
                if (id >= 0) {
                    Bukkit.getScheduler().cancelTask(id);
                    activeTasks.remove(ownerId);
                }
                return;
            }

            if (plugin.kit().getKit(ownerId) != KitManager.Kit.DIRECTOR) {
                disposeShards(shards);
                int id = taskIdRef[0];
                if (id >= 0) {
                    Bukkit.getScheduler().cancelTask(id);
                    activeTasks.remove(ownerId);
                }
                return;
            }

            World world = owner.getWorld();
            Location base = owner.getLocation().clone().add(0.0, 1.2, 0.0);
            // Only the horizontal look direction is used. Looking straight up or down gives a
            // near-zero vector, so it falls back to +Z to avoid normalizing zero length.
            Vector facing = owner.getLocation().getDirection().setY(0.0);
            if (facing.lengthSquared() < 0.0001) {
                facing = new Vector(0, 0, 1);
            }
            facing.normalize();

            // Charge phase: shards orbit the owner, then launch forward on the last charge tick
            if (frame[0] <= chargeTicks) {
                // The orbit widens slowly; with defaults, radius goes from 1.37 at frame 1 to 1.63
                // at frame 14.
                double radius = 1.35 + frame[0] * 0.02;
                for (Shard shard : shards) {
                    if (shard.spent || shard.display == null || !shard.display.isValid()) {
                        continue;
                    }
                    // Each shard keeps its spawn angle as a phase offset and turns 0.35 rad per
                    // tick. The sine term bobs it up to 0.28 blocks above or below the base.
                    double angle = shard.angle + frame[0] * 0.35;
                    double y = Math.sin(frame[0] * 0.24 + shard.angle) * 0.28;
                    Location to = base.clone().add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                    shard.display.teleport(to);
                }
                if (frame[0] == chargeTicks) {
                    owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 0.9f, 0.8f);
                    for (Shard shard : shards) {
                        if (shard.spent) {
                            continue;
                        }
                        // The spread comes from turning the facing by angle*0.22, all in the same
                        // rotational direction. With 8 shards, the shard at angle 0 flies straight
                        // ahead and the one at angle π turns about 0.69 rad. Horizontal speed is
                        // 0.9 blocks per tick, with a slight upward drift.
                        shard.velocity = rotateAroundY(facing.clone(), shard.angle * 0.22).multiply(0.9).setY(0.06);
                        shard.launched = true;
                    }
                }
                return;
            }

            // A shard is counted alive before its hit check, so a shard that hits this tick still
            // keeps the run going until the next tick.
            int alive = 0;
            for (Shard shard : shards) {
                if (shard.spent || shard.display == null || !shard.display.isValid()) {
                    continue;
                }
                if (shard.launched && shard.velocity != null) {
                    Location next = shard.display.getLocation().clone().add(shard.velocity);
                    shard.display.teleport(next);
                    alive++;

                    // Only the first valid target in the 0.85-block box is hit. The shard is then
                    // spent and removed, so each shard damages at most one entity.
                    for (Entity entity : world.getNearbyEntities(next, 0.85, 0.85, 0.85)) {
                        if (!(entity instanceof LivingEntity target) || !isValidTarget(owner, target)) {
                            continue;
                        }
                        target.damage(damage, owner);
                        // Slowness II for 35 ticks, shown as ambient with no particles but with an
                        // icon.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 35, 1, true, false, true));
                        Vector kb = shard.velocity.clone().normalize().multiply(0.65).setY(0.16);
                        // The target keeps 20% of its current velocity and gets a fixed push along
                        // the shard's path. This stops knockback from stacking without limit.
                        target.setVelocity(target.getVelocity().multiply(0.2).add(kb));
                        world.playSound(next, Sound.BLOCK_GLASS_BREAK, 0.7f, 1.45f);
                        shard.spent = true;
                        shard.display.remove();
                        break;
                    }
                    continue;
                }
                // Any remaining shard without a launch velocity is removed instead of left
                // standing.
                shard.spent = true;
                shard.display.remove();
            }

            // With defaults, flight covers frames 15 to 44, which is 30 moves or about 27 blocks.
            // The run also ends early once no shard is left.
            if (frame[0] >= lifeTicks || alive <= 0) {
                disposeShards(shards);
                int id = taskIdRef[0];
                if (id >= 0) {
                    Bukkit.getScheduler().cancelTask(id);
                    activeTasks.remove(ownerId);
                }
            }
        }, 0L, 1L);

        taskIdRef[0] = taskId;
        activeTasks.put(ownerId, taskId);
        activeShards.put(ownerId, shards);
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        long cooldown = getCooldownMs(p);
        skillManager.setCooldown(ownerId, getId(), System.currentTimeMillis() + cooldown);
    }

    private List<Shard> spawnShards(Location center, int count) {
        List<Shard> shards = new ArrayList<>();
        if (center == null || center.getWorld() == null || count <= 0) {
            return shards;
        }
        World world = center.getWorld();
        for (int i = 0; i < count; i++) {
            // Spawn angles are evenly spaced in radians, for example π/4 apart for 8 shards.
            // Amethyst and tinted glass alternate by index.
            double angle = (Math.PI * 2.0 * i) / count;
            Location spawn = center.clone().add(Math.cos(angle) * 1.4, 1.15, Math.sin(angle) * 1.4);
            BlockDisplay display = world.spawn(spawn, BlockDisplay.class);
            display.setBlock(Bukkit.createBlockData(i % 2 == 0 ? Material.AMETHYST_BLOCK : Material.TINTED_GLASS));
            display.setInvulnerable(true);
            display.setGravity(false);
            // Non-persistent displays are not saved with the chunk, so shards left over when the
            // server stops do not reappear.
            display.setPersistent(false);

            Shard shard = new Shard();
            shard.display = display;
            shard.angle = angle;
            shards.add(shard);
        }
        return shards;
    }

    /**
     * Other players can be hit only if the duel system allows damage between the two, or if a boss
     * duel is active and both are duel participants; spectators are never hit. Non-player targets
     * must be monsters, marked bosses or mini-bosses, or entities marked as clones or summons.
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

    /**
     * Only zombies are checked, and a byte value of 1 under the boss mark key or the mini-boss
     * mark key counts as a boss.
     */
    private boolean isBoss(LivingEntity target) {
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

    /**
     * This checks only the clone and summon marks; it does not look at who owns the entity.
     */
    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == 1) {
                return true;
            }
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == 1) {
                return true;
            }
        }
        return false;
    }

    private void disposeShards(List<Shard> shards) {
        for (Shard shard : shards) {
            if (shard == null || shard.display == null || !shard.display.isValid()) {
                continue;
            }
            shard.display.remove();
        }
    }

    /**
     * Rotation in the X–Z plane that keeps Y. For example, (0,0,1) rotated by π/2 becomes
     * (-1,0,0).
     */
    private Vector rotateAroundY(Vector v, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = v.getX() * cos - v.getZ() * sin;
        double z = v.getX() * sin + v.getZ() * cos;
        return new Vector(x, v.getY(), z);
    }

    private void cancelTask(UUID ownerId) {
        Integer taskId = activeTasks.remove(ownerId);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        List<Shard> shards = activeShards.remove(ownerId);
        if (shards != null) {
            disposeShards(shards);
        }
    }

    @Override
    public void reset() {
        loadConfig();
        // The keys are copied to an array first because cancelTask removes entries from
        // activeTasks while the loop runs.
        for (UUID ownerId : activeTasks.keySet().toArray(new UUID[0])) {
            cancelTask(ownerId);
        }
    }

    /**
     * Mutable per-shard state, shared by the orbit, launch and flight phases. spent marks a shard
     * whose display has been removed, so later ticks skip it.
     */
    private static final class Shard {
        BlockDisplay display;
        double angle;
        Vector velocity;
        boolean launched;
        boolean spent;
    }
}
