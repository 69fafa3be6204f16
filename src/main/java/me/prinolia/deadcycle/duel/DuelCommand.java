/*
 * Turns the duels command from a player into a call on the plugin's duel service. It needs exactly
 * one argument: accept and deny, in any case, answer a challenge, and any other word is passed on
 * as the name of the player to challenge.
 */
package me.prinolia.deadcycle.duel;

import java.util.Locale;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /duels &lt;игрок&gt; — вызвать на дуэль, /duels accept — принять, /duels deny — отказаться.
 */
public class DuelCommand implements CommandExecutor {

    private final DeadCyclePlugin plugin;

    public DuelCommand(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players.");
            return true;
        }
        // The duel service can be null, and this check covers all three calls below.
        if (plugin.duels() == null) {
            p.sendMessage("§cДуэли недоступны.");
            return true;
        }
        if (args.length != 1) {
            p.sendMessage("§cИспользование: /duels <игрок> | /duels accept | /duels deny");
            return true;
        }
        // Locale.ROOT keeps the match steady under locales with special case rules; a player whose
        // name is literally accept or deny is read as the keyword.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "accept" -> plugin.duels().accept(p);
            case "deny" -> plugin.duels().deny(p);
            default -> plugin.duels().challenge(p, args[0]);
        }
        return true;
    }
}
