/*
 * Opens and closes base gates when a player right-clicks a lodestone. The click becomes a gate
 * center, an axis and a depth side, which are checked against the base radius and the wall
 * beneath; then the 5-wide, 5-tall, 2-deep gate volume is emptied or refilled. Opening records the
 * removed blocks in a static map shared by all instances, keyed by world, center and axis, and
 * closing takes that record back out. hasOpenGate reads the map, and restoreOpenedGatesAfterReset
 * empties it and rebuilds the recorded blocks.
 */
package me.prinolia.deadcycle.base;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class BaseGateListener implements Listener {

    /**
     * Gate geometry: width offsets -2..2 give 5 columns, each 5 blocks tall and 2 rows deep; a
     * paired lodestone must lie within 8 blocks.
     */
    private static final int GATE_HALF_WIDTH = 2;
    private static final int GATE_HEIGHT = 5;
    private static final int GATE_DEPTH = 2;
    private static final int MAX_PAIR_DISTANCE = 8;

    private final DeadCyclePlugin plugin;

    /**
     * Position to material for each opened gate; an entry is added on opening and removed on
     * closing or by restoreOpenedGatesAfterReset.
     */
    private static final Map<GateKey, Map<GateBlockPos, Material>> OPENED_GATE_SNAPSHOT = new HashMap<>();

    /**
     * alongX true means the gate's width runs along X and its depth along Z; the same center with
     * the other axis is a different gate.
     */
    private record GateKey(UUID worldId, int gateX, int gateZ, boolean alongX) {}

    private record GateBlockPos(int x, int y, int z) {}

    private enum GateToggleResult {
        OPENED,
        CLOSED,
        UNCHANGED
    }

    /**
     * depthStep is +1 or -1 in every value built here: the direction, on the depth axis, of the
     * second gate row from the first.
     */
    private static final class GateTarget {
        private final int gateX;
        private final int gateZ;
        private final boolean alongX;
        private final int depthStep;

        private GateTarget(int gateX, int gateZ, boolean alongX, int depthStep) {
            this.gateX = gateX;
            this.gateZ = gateZ;
            this.alongX = alongX;
            this.depthStep = depthStep;
        }
    }

    public BaseGateListener(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public static boolean hasOpenGate(World world) {
        if (world == null) return false;
        final UUID wid = world.getUID();
        for (GateKey k : OPENED_GATE_SNAPSHOT.keySet()) {
            if (wid.equals(k.worldId())) return true;
        }
        return false;
    }

    public static void restoreOpenedGatesAfterReset(DeadCyclePlugin plugin) {
        if (plugin == null) return;
        if (OPENED_GATE_SNAPSHOT.isEmpty()) return;

        Material gateMaterial = WallMaterialResolver.getCurrentGateMaterial(plugin);
        // Copied and cleared first, so afterwards no gate counts as open, including gates in
        // worlds not loaded now, whose blocks are skipped and not kept.
        Map<GateKey, Map<GateBlockPos, Material>> snapshot = new HashMap<>(OPENED_GATE_SNAPSHOT);
        OPENED_GATE_SNAPSHOT.clear();

        for (Map.Entry<GateKey, Map<GateBlockPos, Material>> entry : snapshot.entrySet()) {
            GateKey key = entry.getKey();
            Map<GateBlockPos, Material> blocks = entry.getValue();
            if (blocks == null || blocks.isEmpty()) continue;

            World world = Bukkit.getWorld(key.worldId());
            if (world == null) continue;

            for (GateBlockPos pos : blocks.keySet()) {
                Block b = world.getBlockAt(pos.x(), pos.y(), pos.z());
                Material type = b.getType();
                // Spots now holding anything other than air or gate material are left alone; the
                // rest get the current gate material, not the recorded one.
                if (!type.isAir() && !WallMaterialResolver.isGateMaterial(plugin, type)) continue;
                b.setType(gateMaterial, true);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onGateTrigger(PlayerInteractEvent e) {
        // Bukkit fires the interact event once per hand; ignoring the off hand keeps one click
        // from toggling the gate twice.
        if (e.getHand() != EquipmentSlot.HAND) return;

        Action action = e.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK) return;

        Block clicked = e.getClickedBlock();
        if (clicked == null || clicked.getType() != Material.LODESTONE) return;

        Player p = e.getPlayer();
        Location center = plugin.base() == null ? null : plugin.base().getCenter();
        if (center == null || center.getWorld() == null) return;

        World world = clicked.getWorld();
        if (!world.equals(center.getWorld())) return;

        GateTarget target = resolveGateTarget(clicked, center);
        if (target == null) return;
        if (!isControlOnExpectedRadius(clicked, center, target.alongX)) return;

        // The gate volume starts one block below the lodestone and covers y0..y0+4, while wall
        // support is read one further down at y0-1.
        int y0 = clicked.getY() - 1;
        // Order matters: the center is snapped against the blocks first, then the depth side is
        // picked for that center, then both rows must rest on enough wall before anything changes.
        target = snapGateCenterToStructure(world, center, target, y0);
        int effectiveDepthStep = selectDepthStepBySupport(world, target.gateX, target.gateZ, y0, target.alongX, target.depthStep);
        if (!isInnerGateOpener(world, target.gateX, target.gateZ, y0, target.alongX, effectiveDepthStep)) return;

        Material gateMaterial = WallMaterialResolver.getCurrentGateMaterial(plugin);
        // Cancelled only once the gate is confirmed, so the click is not also treated as an
        // ordinary lodestone use.
        e.setCancelled(true);
        GateToggleResult result = toggleGate(world, target.gateX, target.gateZ, y0, target.alongX, effectiveDepthStep, gateMaterial);
        // UNCHANGED means the volume holds no gate block and nothing was recorded under this key,
        // so there is nothing to restore.
        if (result == GateToggleResult.UNCHANGED) {
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
            p.sendMessage("§cВорота повреждены и не могут закрыться.");
            return;
        }

        boolean opened = result == GateToggleResult.OPENED;
        spawnGateParticles(world, target.gateX, target.gateZ, y0 + 2, target.alongX, effectiveDepthStep);
        p.playSound(p.getLocation(), opened ? Sound.BLOCK_FENCE_GATE_OPEN : Sound.BLOCK_FENCE_GATE_CLOSE, 0.9f, 1.0f);
        p.sendMessage(opened ? "§aВорота открыты." : "§eВорота закрыты.");
    }

    /**
     * The axis comes from a second lodestone in the same row: an X pair alone gives alongX, a Z
     * pair alone gives the Z axis, and with both the farther one wins, ties going to X. With no
     * pair, the base center decides the axis and serves as the midpoint on the width axis; null
     * means the click is too far off that center line.
     */
    private GateTarget resolveGateTarget(Block clicked, Location center) {
        World world = clicked.getWorld();
        int x = clicked.getX();
        int y = clicked.getY();
        int z = clicked.getZ();

        Integer pairX = findPairedLodestoneOnX(world, x, y, z);
        Integer pairZ = findPairedLodestoneOnZ(world, x, y, z);

        boolean alongX;
        if (pairX != null && pairZ == null) {
            alongX = true;
        } else if (pairZ != null && pairX == null) {
            alongX = false;
        } else if (pairX != null) {
            alongX = Math.abs(pairX - x) >= Math.abs(pairZ - z);
        } else {
            if (center == null || center.getWorld() == null) return null;

            // Example: center at x 0.5, z 0.5 and a click at block (3, 21) give relX 3 and relZ
            // 21, so alongX; 3 is within 8, so the gate center is x 0, z 21.
            double relX = x + 0.5 - center.getX();
            double relZ = z + 0.5 - center.getZ();
            alongX = Math.abs(relZ) >= Math.abs(relX);

            if (alongX && Math.abs(relX) > MAX_PAIR_DISTANCE) return null;
            if (!alongX && Math.abs(relZ) > MAX_PAIR_DISTANCE) return null;
        }

        int gateX;
        int gateZ;
        if (alongX) {
            // The midpoint uses integer division, which rounds toward zero: lodestones at x 10 and
            // 15 give 12, and at -5 and -2 give -3.
            gateX = pairX != null ? (x + pairX) / 2 : (center == null ? x : center.getBlockX());
            gateZ = z;
        } else {
            gateX = x;
            gateZ = pairZ != null ? (z + pairZ) / 2 : (center == null ? z : center.getBlockZ());
        }

        int depthStep = resolveDepthStep(alongX, gateX, gateZ, center);
        return new GateTarget(gateX, gateZ, alongX, depthStep);
    }

    /**
     * Compares the gate line with one shifted a block along the depth axis, away from the base
     * center because the shift subtracts the toward-center sign. The shift is kept only if its
     * best score on either depth side is strictly higher.
     */
    private GateTarget snapGateCenterToStructure(World world, Location center, GateTarget target, int y0) {
        if (center == null || center.getWorld() == null) return target;

        int towardsCenter = target.alongX
                ? Integer.signum(center.getBlockZ() - target.gateZ)
                : Integer.signum(center.getBlockX() - target.gateX);
        // A gate on the center's line along its depth axis has no side to compare, so it stays as
        // is.
        if (towardsCenter == 0) return target;

        GateTarget shifted = target.alongX
                ? new GateTarget(target.gateX, target.gateZ - towardsCenter, target.alongX,
                resolveDepthStep(target.alongX, target.gateX, target.gateZ - towardsCenter, center))
                : new GateTarget(target.gateX - towardsCenter, target.gateZ, target.alongX,
                resolveDepthStep(target.alongX, target.gateX - towardsCenter, target.gateZ, center));

        int scoreCurrent = bestSupportScore(world, target.gateX, target.gateZ, y0, target.alongX, target.depthStep);
        int scoreShifted = bestSupportScore(world, shifted.gateX, shifted.gateZ, y0, shifted.alongX, shifted.depthStep);
        return scoreShifted > scoreCurrent ? shifted : target;
    }

    private int bestSupportScore(World world, int gateX, int gateZ, int y0, boolean alongX, int preferredDepth) {
        int a = scoreGateSupport(world, gateX, gateZ, y0, alongX, preferredDepth);
        int b = scoreGateSupport(world, gateX, gateZ, y0, alongX, -preferredDepth);
        return Math.max(a, b);
    }

    /**
     * Both directions are checked at each distance before moving out, so the nearest lodestone
     * wins; at equal distance the lower x wins.
     */
    private Integer findPairedLodestoneOnX(World world, int x, int y, int z) {
        for (int d = 1; d <= MAX_PAIR_DISTANCE; d++) {
            Block left = world.getBlockAt(x - d, y, z);
            if (left.getType() == Material.LODESTONE) return x - d;
            Block right = world.getBlockAt(x + d, y, z);
            if (right.getType() == Material.LODESTONE) return x + d;
        }
        return null;
    }

    private Integer findPairedLodestoneOnZ(World world, int x, int y, int z) {
        for (int d = 1; d <= MAX_PAIR_DISTANCE; d++) {
            Block north = world.getBlockAt(x, y, z - d);
            if (north.getType() == Material.LODESTONE) return z - d;
            Block south = world.getBlockAt(x, y, z + d);
            if (south.getType() == Material.LODESTONE) return z + d;
        }
        return null;
    }

    /**
     * Points the second row toward the base center; with no center, or with the gate level with
     * it, +1 is used.
     */
    private int resolveDepthStep(boolean alongX, int gateX, int gateZ, Location center) {
        if (center == null || center.getWorld() == null) return 1;

        int towardsCenter = alongX
                ? Integer.signum(center.getBlockZ() - gateZ)
                : Integer.signum(center.getBlockX() - gateX);
        return towardsCenter == 0 ? 1 : towardsCenter;
    }

    /**
     * Distance is measured only on the depth axis, from the lodestone to the center block.
     * Example: radius 20 accepts 21 or 22; radius 30 accepts 31, 32, 21 or 22.
     */
    private boolean isControlOnExpectedRadius(Block clicked, Location center, boolean alongX) {
        final int expectedNew = plugin.base().getRadius() + 1;
        final int expectedLegacy = plugin.base().getRadius() + 2;
        final int centerX = center.getBlockX();
        final int centerZ = center.getBlockZ();
        final int distance = alongX
                ? Math.abs(clicked.getZ() - centerZ)
                : Math.abs(clicked.getX() - centerX);

        // Допустимы расстояния радиус +1 и +2, а также фиксированные 21 и 22.
        return distance == expectedNew || distance == expectedLegacy || distance == 21 || distance == 22;
    }

    /**
     * The opposite side is used only when it scores strictly higher, so ties keep the preferred
     * side.
     */
    private int selectDepthStepBySupport(World world, int gateX, int gateZ, int y0, boolean alongX, int preferred) {
        int scorePreferred = scoreGateSupport(world, gateX, gateZ, y0, alongX, preferred);
        int opposite = -preferred;
        int scoreOpposite = scoreGateSupport(world, gateX, gateZ, y0, alongX, opposite);
        return scoreOpposite > scorePreferred ? opposite : preferred;
    }

    /**
     * At each of the 5 width positions, the front row (depth 0) and the back row (depthStep) each
     * add 2 for a wall block under them at y0-1 and 1 per gate block in their 5-block column, so
     * the maximum is 5 × (4 + 10) = 70.
     */
    private int scoreGateSupport(World world, int gateX, int gateZ, int y0, boolean alongX, int depthStep) {
        int score = 0;

        for (int i = -GATE_HALF_WIDTH; i <= GATE_HALF_WIDTH; i++) {
            int x0 = alongX ? gateX + i : gateX;
            int z0 = alongX ? gateZ : gateZ + i;
            int x1 = alongX ? gateX + i : gateX + depthStep;
            int z1 = alongX ? gateZ + depthStep : gateZ + i;

            if (isWallSupportMaterial(world.getBlockAt(x0, y0 - 1, z0).getType())) score += 2;
            if (isWallSupportMaterial(world.getBlockAt(x1, y0 - 1, z1).getType())) score += 2;

            for (int h = 0; h < GATE_HEIGHT; h++) {
                if (isGateBarrierMaterial(world.getBlockAt(x0, y0 + h, z0).getType())) score++;
                if (isGateBarrierMaterial(world.getBlockAt(x1, y0 + h, z1).getType())) score++;
            }
        }

        return score;
    }

    /**
     * Both rows need wall under at least 3 of their 5 width positions; gate blocks are not counted
     * here, so an open gate still passes.
     */
    private boolean isInnerGateOpener(World world, int gateX, int gateZ, int y0, boolean alongX, int depthStep) {
        int firstLineSupport = 0;
        int secondLineSupport = 0;

        for (int i = -GATE_HALF_WIDTH; i <= GATE_HALF_WIDTH; i++) {
            int x1 = alongX ? gateX + i : gateX;
            int z1 = alongX ? gateZ : gateZ + i;
            int x2 = alongX ? gateX + i : gateX + depthStep;
            int z2 = alongX ? gateZ + depthStep : gateZ + i;

            if (isWallSupportMaterial(world.getBlockAt(x1, y0 - 1, z1).getType())) firstLineSupport++;
            if (isWallSupportMaterial(world.getBlockAt(x2, y0 - 1, z2).getType())) secondLineSupport++;
        }

        return firstLineSupport >= 3 && secondLineSupport >= 3;
    }

    /**
     * Opening removes blocks with physics off; closing restores them with physics on.
     */
    private GateToggleResult toggleGate(World world, int gateX, int gateZ, int y0, boolean alongX, int depthStep, Material gateMaterial) {
        GateKey key = new GateKey(world.getUID(), gateX, gateZ, alongX);

        // Any gate block left in the volume means open: a partly broken closed gate is opened, not
        // closed, and the blocks found now are added to a snapshot already stored under this key.
        Map<GateBlockPos, Material> presentBlocks = collectPresentGateBlocks(world, gateX, gateZ, y0, alongX, depthStep);
        if (!presentBlocks.isEmpty()) {
            OPENED_GATE_SNAPSHOT.merge(key, presentBlocks, (earlier, now) -> { earlier.putAll(now); return earlier; });
            for (GateBlockPos pos : presentBlocks.keySet()) {
                Block b = world.getBlockAt(pos.x(), pos.y(), pos.z());
                b.setType(Material.AIR, false);
            }
            return GateToggleResult.OPENED;
        }

        Map<GateBlockPos, Material> snapshot = OPENED_GATE_SNAPSHOT.remove(key);
        if (snapshot != null && !snapshot.isEmpty()) {
            for (Map.Entry<GateBlockPos, Material> entry : snapshot.entrySet()) {
                GateBlockPos pos = entry.getKey();
                Material restore = entry.getValue();
                Block b = world.getBlockAt(pos.x(), pos.y(), pos.z());
                Material type = b.getType();
                // Only air or gate material is overwritten, so blocks placed in the opening
                // meanwhile stay, and the result is CLOSED even if no spot qualified.
                if (type.isAir() || isGateBarrierMaterial(type)) {
                    // Восстанавливаем материал ворот строго в тех же координатах.
                    if (restore == null) restore = gateMaterial;
                    b.setType(restore, true);
                }
            }
            return GateToggleResult.CLOSED;
        }

        return GateToggleResult.UNCHANGED;
    }

    /**
     * Walks all 2 × 5 × 5 = 50 positions of the volume and records each gate block with its
     * material; LinkedHashMap keeps that walk order.
     */
    private Map<GateBlockPos, Material> collectPresentGateBlocks(World world, int gateX, int gateZ, int y0, boolean alongX, int depthStep) {
        Map<GateBlockPos, Material> out = new LinkedHashMap<>();
        for (int d = 0; d < GATE_DEPTH; d++) {
            int depthOffset = d * depthStep;
            for (int i = -GATE_HALF_WIDTH; i <= GATE_HALF_WIDTH; i++) {
                for (int h = 0; h < GATE_HEIGHT; h++) {
                    int x = alongX ? gateX + i : gateX + depthOffset;
                    int z = alongX ? gateZ + depthOffset : gateZ + i;
                    Block b = world.getBlockAt(x, y0 + h, z);
                    if (isGateBarrierMaterial(b.getType())) {
                        out.put(new GateBlockPos(x, y0 + h, z), b.getType());
                    }
                }
            }
        }
        return out;
    }

    private boolean isWallSupportMaterial(Material material) {
        return WallMaterialResolver.isWallMaterial(plugin, material);
    }

    private boolean isGateBarrierMaterial(Material material) {
        return WallMaterialResolver.isGateMaterial(plugin, material);
    }

    /**
     * One spot per column of the gate footprint, 10 in all, each getting a cloud burst plus a few
     * wax particles at y + 0.25.
     */
    private void spawnGateParticles(World world, int gateX, int gateZ, int y, boolean alongX, int depthStep) {
        for (int d = 0; d < GATE_DEPTH; d++) {
            int depthOffset = d * depthStep;
            for (int i = -GATE_HALF_WIDTH; i <= GATE_HALF_WIDTH; i++) {
                double x = (alongX ? gateX + i : gateX + depthOffset) + 0.5;
                double z = (alongX ? gateZ + depthOffset : gateZ + i) + 0.5;
                Location at = new Location(world, x, y + 0.25, z);
                world.spawnParticle(Particle.CLOUD, at, 7, 0.14, 0.18, 0.14, 0.01);
                world.spawnParticle(Particle.WAX_ON, at, 3, 0.08, 0.12, 0.08, 0.0);
            }
        }
    }
}
