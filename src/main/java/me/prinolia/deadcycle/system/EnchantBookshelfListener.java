package me.prinolia.deadcycle.system;

import java.util.HashSet;
import java.util.Set;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * При выкидывании полок (Q по умолчанию) рядом со столом зачарований – автоматически
 * ставит кольцо из книжных полок вокруг стола (расстояние 2 блока, обычное условие
 * работы ванильного стола).
 *
 * - Сначала ищем стол зачарований в радиусе ~5 блоков от игрока.
 * - Заполняем "обязательное" 16-клеточное кольцо (на 2 ширины) по часовой стрелке.
 * - Дроп-предмет уменьшается на количество реально поставленных блоков; остаток падает.
 * - Все поставленные полки помним и удаляем в clearPlaced().
 */
public class EnchantBookshelfListener implements Listener {

    private final DeadCyclePlugin plugin;

    /** 16 клеток вокруг стола на 2 блока по периметру квадрата 5×5. */
    private static final int[][] RING = {
            {-2,-2},{-1,-2},{0,-2},{1,-2},{2,-2},
            {2,-1},{2,0},{2,1},{2,2},
            {1,2},{0,2},{-1,2},{-2,2},
            {-2,1},{-2,0},{-2,-1}
    };

    /**
     * Every bookshelf this listener set; as a HashSet, a location is stored once.
     */
    private final Set<Location> placed = new HashSet<>();

    public EnchantBookshelfListener(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only blocks that are still bookshelves in loaded chunks are removed; skipped ones are still
     * forgotten when the set is cleared.
     */
    public void clearPlaced() {
        for (Location loc : placed) {
            World w = loc.getWorld();
            if (w == null) continue;
            // Shifting by 4 gives the chunk coordinate, e.g. block x = -1 is in chunk -1. This
            // check keeps unloaded chunks from being loaded.
            if (!w.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) continue;
            Block b = loc.getBlock();
            if (b.getType() == Material.BOOKSHELF) b.setType(Material.AIR, false);
        }
        placed.clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        Item drop = e.getItemDrop();
        ItemStack stack = drop.getItemStack();
        if (stack == null || stack.getType() != Material.BOOKSHELF) return;

        Player p = e.getPlayer();
        Block table = findNearbyTable(p);
        if (table == null) return;

        // The stack size is the cap; if nothing was placed, the drop stays as it was.
        int placedCount = placeRing(table, stack.getAmount());
        if (placedCount <= 0) return;

        // Example: 40 dropped and 32 placed leaves a drop of 8.
        int leftover = stack.getAmount() - placedCount;
        if (leftover <= 0) {
            drop.remove();
        } else {
            ItemStack rem = stack.clone();
            rem.setAmount(leftover);
            drop.setItemStack(rem);
        }

        table.getWorld().playSound(table.getLocation(), Sound.BLOCK_WOOD_PLACE, 1f, 1f);
        p.sendMessage("§dРасставлено книжных полок: §f" + placedCount
                + (leftover > 0 ? " §7(лишние выпали на землю)" : ""));
    }

    /**
     * Scans 11×7×11 blocks around the player's block and keeps the table nearest to the player; on
     * a tie, the first one found wins.
     */
    private Block findNearbyTable(Player p) {
        Block origin = p.getLocation().getBlock();
        Block best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -5; dz <= 5; dz++) {
                    Block b = origin.getRelative(dx, dy, dz);
                    if (b.getType() != Material.ENCHANTING_TABLE) continue;
                    double d = b.getLocation().distanceSquared(p.getLocation());
                    if (d < bestD) {
                        bestD = d;
                        best = b;
                    }
                }
            }
        }
        return best;
    }

    private int placeRing(Block table, int count) {
        int placedCount = 0;
        // 16 cells on two tiers gives at most 32 shelves. Occupied cells are skipped without being
        // counted, and false means no physics updates.
        for (int[] off : RING) {
            // 2 яруса: на уровне стола и на блок выше
            for (int dy = 0; dy <= 1; dy++) {
                // Checked before each placement, so no more shelves are placed than were dropped.
                if (placedCount >= count) return placedCount;
                Block b = table.getRelative(off[0], dy, off[1]);
                if (!b.isReplaceable()) continue;
                b.setType(Material.BOOKSHELF, false);
                placed.add(b.getLocation());
                placedCount++;
            }
        }
        return placedCount;
    }
}
