/*
 * Handles a player command that forces the lobby flow to start a match from its waiting stage, and
 * reports either the lobby flow's error text or a start confirmation.
 */
package me.prinolia.deadcycle.system;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StartCommand implements CommandExecutor {
    private final DeadCyclePlugin plugin;

    public StartCommand(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players.");
            // Every branch returns true, so Bukkit never falls back to printing the command's
            // usage text.
            return true;
        }

        if (plugin.lobbyFlow() == null) {
            p.sendMessage("§cЛобби-система недоступна.");
            return true;
        }
        // A null result means the start went ahead, and any non-null string is sent to the player
        // unchanged as the reason it did not.
        String error = plugin.lobbyFlow().forceStartFromWait(p);
        if (error != null) {
            p.sendMessage(error);
            return true;
        }
        p.sendMessage("§aМатч запускается!");
        return true;
    }
}
