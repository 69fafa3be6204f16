// SKELETON: a placeholder on the dev branch only; the issue that owns this class replaces the whole file.
package me.prinolia.deadcycle.phase;
import java.util.*; import org.bukkit.*; import org.bukkit.block.Block; import org.bukkit.entity.*; import org.bukkit.inventory.ItemStack; import org.bukkit.command.*; import org.bukkit.event.Listener; import me.prinolia.deadcycle.DeadCyclePlugin;
public class PhaseManager { public PhaseManager(DeadCyclePlugin plugin){{}} public enum Phase { DAY, NIGHT } public Phase getPhase(){return Phase.DAY;} public void endNightEarly(){} }
