/*
 * Handles the quest command by opening the plugin's quest menu for the player who sent it. A
 * warning is sent instead when no menu is available, and non-players are refused.
 */
package me.prinolia.deadcycle.quest;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class QuestCommand implements CommandExecutor {

    private final DeadCyclePlugin plugin;

    public QuestCommand(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can see a menu, so every other sender gets a plain refusal.
        if (sender instanceof Player p) {
            // questMenu() may be null, so it is checked before open is called.
            if (plugin.questMenu() == null) {
                p.sendMessage("§cСистема квестов недоступна.");
                return true;
            }
            plugin.questMenu().open(p);
            // Every path returns true, so Bukkit never shows the command's usage text.
            return true;
        }
        sender.sendMessage("Only players.");
        return true;
    }
}
