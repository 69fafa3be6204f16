/*
 * Handles the achievements command by turning away non-player senders, reporting when the plugin
 * has no achievement menu, and otherwise opening that menu for the player; every path returns
 * true, so Bukkit never prints the usage text.
 */
package me.prinolia.deadcycle.achievement;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Команда открытия меню достижений. */
public class AchievementCommand implements CommandExecutor {

    private final DeadCyclePlugin plugin;

    public AchievementCommand(DeadCyclePlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage("Only players."); return true; }
        // The menu can be absent, so checking here gives the player an error message instead of a
        // NullPointerException from open.
        if (plugin.achievementMenu() == null) { p.sendMessage("§cСистема достижений недоступна."); return true; }
        plugin.achievementMenu().open(p);
        return true;
    }
}
