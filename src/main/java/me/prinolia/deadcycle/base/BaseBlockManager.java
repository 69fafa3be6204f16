/*
 * Monsters at night wear down the base's wall and gate blocks, and players restore them. A
 * once-a-second task takes the configured damage off one matching block beside each monster's feet
 * or head. It stores reduced HP in one map and the material of knocked-out blocks in another.
 * repair and the two count methods go through hasRepairNeedAt. That check ignores entries whose
 * block no longer fits their state, without deleting them.
 */
package me.prinolia.deadcycle.base;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.phase.PhaseManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Monster;

/**
 * HP of the base's wall and gate blocks (in the wall band and on the base). A block at full HP has
 * no entry; monsters standing next to one at night hit it once a second, and at 0 HP it turns to air
 * and is remembered as broken with its material until repaired.
 */
public class BaseBlockManager {

    /**
     * Only the four horizontal neighbours are checked; diagonal blocks and blocks straight above
     * or below a monster are never hit.
     */
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    private final DeadCyclePlugin plugin;
    /** Текущие HP повреждённых блоков (меньше максимума). */
    private final Map<BlockKey, Integer> damaged = new HashMap<>();
    /** Сломанные блоки (теперь воздух) и материал, который им вернёт ремонт. */
    private final Map<BlockKey, Material> broken = new HashMap<>();

    /**
     * A record compares by world and coordinates. Two Block objects for the same spot therefore
     * map to the same entry.
     */
    private record BlockKey(UUID worldId, int x, int y, int z) {}

    public BaseBlockManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        // First run one second after construction, then every 20 ticks. This class keeps no handle
        // to the task.
        Bukkit.getScheduler().runTaskTimer(plugin, this::monsterHits, 20L, 20L);
    }

    public boolean hasRepairNeedAt(Block b) {
        // Blocks off the base never need repair, whatever the maps hold.
        if (b == null || !plugin.base().isOnBase(b.getLocation())) return false;
        BlockKey key = key(b);
        // A broken entry counts only while the spot is still air. If anything was placed there,
        // the entry is ignored rather than removed.
        if (broken.containsKey(key)) return b.getType().isAir();
        // A damaged entry counts only while the block is still a wall or gate material according
        // to WallMaterialResolver.
        return damaged.containsKey(key) && isWallOrGate(b.getType());
    }

    /** HP restored; a broken block first gets its material back and then counts up from 0. */
    public int repair(Block b, int amount) {
        if (b == null || amount <= 0 || !hasRepairNeedAt(b)) return 0;
        BlockKey key = key(b);
        int max = maxHp();
        // remove both reads the saved material and clears the broken entry in one step.
        Material material = broken.remove(key);
        int hp;
        if (material != null) {
            // The material goes back first, and HP then counts up from 0. A partial repair
            // therefore leaves the block standing but damaged.
            b.setType(material, true);
            hp = 0;
        } else {
            hp = damaged.get(key);
        }
        // Capped at max. With max 100 and a block at 40, amount 30 restores 30 and stores 70. On a
        // broken block, amount 150 restores 100, and amount 30 leaves an entry of 30.
        int restored = Math.min(max, hp + amount) - hp;
        // Reaching max removes the entry, so a full-HP block keeps having no entry.
        if (hp + restored >= max) damaged.remove(key);
        else damaged.put(key, hp + restored);
        return restored;
    }

    public void clearStateAt(Location l) {
        if (l == null || l.getWorld() == null) return;
        // The key is built from the location alone, so state is forgotten whatever block now
        // stands there.
        BlockKey key = new BlockKey(l.getWorld().getUID(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        damaged.remove(key);
        broken.remove(key);
    }

    public int getBrokenCountOnBase(Location center, int radius) {
        int count = 0;
        // Only tracked keys are visited. Each is kept if it lies in the wall band around the given
        // centre and still passes hasRepairNeedAt.
        for (BlockKey key : broken.keySet()) {
            Block b = blockInBand(key, center, radius);
            if (b != null && hasRepairNeedAt(b)) count++;
        }
        return count;
    }

    public int getDamagedCountOnBase(Location center, int radius) {
        int count = 0;
        for (BlockKey key : damaged.keySet()) {
            Block b = blockInBand(key, center, radius);
            if (b != null && hasRepairNeedAt(b)) count++;
        }
        return count;
    }

    /** Ночью каждый монстр рядом со стеной или воротами бьёт один такой блок. */
    private void monsterHits() {
        // Nothing happens by day, with the base disabled, or before the phase manager exists.
        if (!plugin.base().isEnabled() || plugin.phase() == null || plugin.phase().getPhase() != PhaseManager.Phase.NIGHT) return;
        Location center = plugin.base().getCenter();
        if (center == null) return;
        int radius = plugin.base().getRadius();
        // Read on every run, so a config change takes effect within a second; 0 or less turns
        // monster damage off.
        int amount = plugin.getConfig().getInt("base.monster_block_damage", 5);
        if (amount <= 0) return;
        // Every monster in the centre's world is visited; adjacentBaseBlock does the filtering.
        // Two monsters beside the same block hit it twice per second.
        for (Monster m : center.getWorld().getEntitiesByClass(Monster.class)) {
            if (!m.isValid()) continue;
            Block target = adjacentBaseBlock(m.getLocation().getBlock(), center, radius);
            if (target != null) hit(target, amount);
        }
    }

    private Block adjacentBaseBlock(Block feet, Location center, int radius) {
        // Feet level is tried before head level, and sides in north, east, south, west order. The
        // first block matching all three tests is the one hit.
        for (int dy = 0; dy <= 1; dy++) {
            for (BlockFace face : SIDES) {
                Block b = feet.getRelative(face.getModX(), dy, face.getModZ());
                if (isWallOrGate(b.getType()) && inWallBand(plugin, center, radius, b.getLocation())
                        && plugin.base().isOnBase(b.getLocation())) return b;
            }
        }
        return null;
    }

    private void hit(Block b, int amount) {
        BlockKey key = key(b);
        // An untouched block starts from max. With max 100 and damage 5 it is at 95 after the
        // first hit and breaks on the 20th.
        int hp = damaged.getOrDefault(key, maxHp()) - amount;
        if (hp > 0) {
            damaged.put(key, hp);
            return;
        }
        damaged.remove(key);
        // The material is recorded before the block becomes air, so repair can put the same
        // material back.
        broken.put(key, b.getType());
        b.setType(Material.AIR, true);
    }

    private Block blockInBand(BlockKey key, Location center, int radius) {
        if (center == null || center.getWorld() == null || !center.getWorld().getUID().equals(key.worldId())) return null;
        Block b = center.getWorld().getBlockAt(key.x(), key.y(), key.z());
        return inWallBand(plugin, center, radius, b.getLocation()) ? b : null;
    }

    private int maxHp() {
        // Clamped to at least 1, so a block always takes at least one hit to break.
        return Math.max(1, plugin.getConfig().getInt("base.block_hp", 100));
    }

    private boolean isWallOrGate(Material type) {
        return WallMaterialResolver.isWallMaterial(plugin, type) || WallMaterialResolver.isGateMaterial(plugin, type);
    }

    private static BlockKey key(Block b) {
        return new BlockKey(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
    }

    /**
     * The wall band as BuilderSelfUpgradeSkill scans it: block centres within 2 of the radius
     * horizontally, Y between the centre's plus wall_upgrade.scan_y_min/max_offset (-5, +15).
     */
    static boolean inWallBand(DeadCyclePlugin plugin, Location center, int radius, Location loc) {
        // A radius of 0 or less, or a missing world on either side, never counts as the band.
        if (center == null || loc == null || center.getWorld() == null || radius <= 0) return false;
        World world = loc.getWorld();
        if (world == null || !center.getWorld().equals(world)) return false;
        // Distances are measured from block centres. With radius 20 the band is rMin 18 to rMax
        // 22, so the squared distance must lie between 324 and 484.
        double dx = (loc.getBlockX() + 0.5) - center.getX();
        double dz = (loc.getBlockZ() + 0.5) - center.getZ();
        double d2 = dx * dx + dz * dz;
        // For radius 1 or 2 the inner edge is held at 1 rather than going to 0 or below.
        int rMin = Math.max(1, radius - 2);
        int rMax = radius + 2;
        if (d2 < (double) rMin * rMin || d2 > (double) rMax * rMax) return false;
        int y = loc.getBlockY();
        return y >= center.getBlockY() + plugin.getConfig().getInt("wall_upgrade.scan_y_min_offset", -5)
                && y <= center.getBlockY() + plugin.getConfig().getInt("wall_upgrade.scan_y_max_offset", 15);
    }
}
