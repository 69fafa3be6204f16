/*
 * Handles the lobby command for players only. It checks in turn that the lobby flow exists and is
 * enabled, that the player is not already in a lobby world, and that the send succeeds, replying
 * with its own message for each outcome.
 */
package me.prinolia.deadcycle.system;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /lobby — запрос возврата в лобби, если поток настроен и плагин разрешает.
 */
public class LobbyCommand implements CommandExecutor {

    private final DeadCyclePlugin plugin;

    public LobbyCommand(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players.");
            return true;
        }
        if (plugin.lobbyFlow() == null || !plugin.lobbyFlow().isEnabled()) {
            p.sendMessage("§cЛобби-система сейчас отключена.");
            return true;
        }
        if (plugin.lobbyFlow().isLobbyWorld(p.getWorld())) {
            p.sendMessage("§eТы уже в лобби.");
            return true;
        }
        // trySendToLobby both performs the move and reports success; false gives the
        // not-configured message.
        if (!plugin.lobbyFlow().trySendToLobby(p)) {
            p.sendMessage("§cЛобби не настроено или не загружено.");
            return true;
        }
        p.sendMessage("§aТы вернулся в лобби.");
        // Every branch returns true, so Bukkit never prints the command's usage text.
        return true;
    }
}
