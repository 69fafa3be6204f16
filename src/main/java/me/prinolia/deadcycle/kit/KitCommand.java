/*
 * Opens the kit menu for a player, except while he is in a match world, where the pick is refused
 * with a message.
 */
package me.prinolia.deadcycle.kit;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class KitCommand implements CommandExecutor {

    private final DeadCyclePlugin plugin;
    private final KitMenu menu;

    public KitCommand(DeadCyclePlugin plugin, KitMenu menu) {
        this.plugin = plugin;
        this.menu = menu;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get a plain refusal; each branch returns true, so Bukkit
        // never prints usage.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players.");
            return true;
        }
        // The match's kit was given at /start; a new pick counts from the next match.
        if (plugin.lobbyFlow() != null && plugin.lobbyFlow().isMatchWorld(p.getWorld())) {
            p.sendMessage("§cВо время матча кит не меняется: выбери его до /start.");
            return true;
        }
        menu.open(p);
        return true;
    }
}
