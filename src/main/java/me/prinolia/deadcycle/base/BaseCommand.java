/*
 * Handles /base for players only. A disabled base refuses everything; "radius" or "info" reports
 * the radius, the center and whether the player is inside; any other argument prints usage; no
 * argument opens the base menu, and only while the player stands inside the base.
 */
package me.prinolia.deadcycle.base;

import java.util.Locale;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BaseCommand implements CommandExecutor {

    private final DeadCyclePlugin plugin;

    public BaseCommand(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p) {
            // Checked before any subcommand, so even the info output is unavailable while the base
            // is off.
            if (!plugin.base().isEnabled()) {
                p.sendMessage("§cБаза не включена. (base.enabled=false)");
                return true;
            }

            if (args.length > 0) {
                // Locale.ROOT keeps lower-casing independent of the server locale, so "INFO" still
                // matches.
                final String sub = args[0].toLowerCase(Locale.ROOT);
                if (sub.equals("radius") || sub.equals("info")) {
                    Location center = plugin.base().getCenter();
                    int radius = plugin.base().getRadius();
                    boolean inside = plugin.base().isOnBase(p.getLocation());
                    p.sendMessage("§6[Base] §fРадиус базы: §e" + radius + "§f блоков");
                    // Without a center or its world only this line is skipped; the radius and
                    // inside/outside lines are still sent.
                    if (center != null && center.getWorld() != null) {
                        p.sendMessage("§6[Base] §fЦентр: §e" + center.getWorld().getName() + " §7(" + center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ() + ")");
                    }
                    p.sendMessage("§6[Base] §fТы сейчас: " + (inside ? "§aвнутри базы" : "§cвне базы"));
                    return true;
                }
                p.sendMessage("§cИспользование: /base или /base radius");
                return true;
            }
            
            // The inside check applies only to opening the menu, not to the info subcommand.
            if (!plugin.base().isOnBase(p.getLocation())) {
                p.sendMessage("§cМеню базы доступно только внутри базы!");
                return true;
            }

            plugin.baseGui().open(p);
        } else sender.sendMessage("Only players.");
        // Always true, so Bukkit never prints the command's own usage text.
        return true;
    }
}
