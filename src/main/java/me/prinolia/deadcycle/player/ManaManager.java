// SKELETON: a placeholder on the dev branch only; the issue that owns this class replaces the whole file.
package me.prinolia.deadcycle.player;
import java.util.*; import org.bukkit.*; import org.bukkit.block.Block; import org.bukkit.entity.*; import org.bukkit.inventory.ItemStack; import org.bukkit.command.*; import org.bukkit.event.Listener; import me.prinolia.deadcycle.DeadCyclePlugin;
public class ManaManager { public ManaManager(DeadCyclePlugin plugin){{}} public boolean hasXp(Player p,int a){return p.getLevel()>=a;} public boolean consumeXp(Player p,int a){return false;} public void addXp(Player p,int a){} public int getMaxXp(UUID u){return 100;} public void setCurrentXp(Player p,int a){} public void applyCarryoverOnLobbyReturn(Player p){} }
