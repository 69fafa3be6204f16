/*
 * Opens the cosmetic menu for a player who runs the command; consoles and other non-player senders
 * get a refusal.
 */
package me.prinolia.deadcycle.cosmetic;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CosmeticCommand implements CommandExecutor {

    private final CosmeticMenu menu;

    public CosmeticCommand(CosmeticMenu menu) {
        this.menu = menu;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p) {
            menu.open(p);
            return true;
        }
        sender.sendMessage("Only players.");
        // Returning true here too keeps Bukkit from printing the command's usage text.
        return true;
    }
}
