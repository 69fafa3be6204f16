/*
 * Command executor that lets only players in. Any other sender gets a refusal, and a player is
 * passed straight to the manager's join.
 */
package me.prinolia.deadcycle.onlyup;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /onlyup — вход в режим «Только вверх».
 */
public class OnlyUpCommand implements CommandExecutor {

    private final OnlyUpManager onlyUp;

    public OnlyUpCommand(OnlyUpManager onlyUp) {
        this.onlyUp = onlyUp;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true in both branches keeps Bukkit from printing the command's usage text.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players.");
            return true;
        }
        onlyUp.join(p);
        return true;
    }
}
