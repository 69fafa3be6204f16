// SKELETON: a placeholder on the dev branch only; the issue that owns this class replaces the whole file.
package me.prinolia.deadcycle.base;
import java.util.*; import org.bukkit.*; import org.bukkit.block.Block; import org.bukkit.entity.*; import org.bukkit.inventory.ItemStack; import org.bukkit.command.*; import org.bukkit.event.Listener; import me.prinolia.deadcycle.DeadCyclePlugin;
public class BaseBlockManager { public BaseBlockManager(DeadCyclePlugin plugin){{}} public boolean hasRepairNeedAt(Block b){return false;} public int repair(Block b,int a){return 0;} public void clearStateAt(Location l){} public int getBrokenCountOnBase(Location c,int r){return 0;} public int getDamagedCountOnBase(Location c,int r){return 0;} }
