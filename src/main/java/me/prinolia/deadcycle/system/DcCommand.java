/*
 * Op-only command that stores a loaded world's name under worlds.<role> for one of five fixed
 * roles and writes the config file at once. Checks run in order: op, exact four-argument shape,
 * known role, loaded world. Each failure sends a message and still returns true, so Bukkit shows
 * no usage text.
 */
package me.prinolia.deadcycle.system;

import java.util.List;
import java.util.Locale;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /dc world set <мир> <роль> — админ-команда: назначает мир роли (worlds.<роль>) и сохраняет конфиг.
 */
public class DcCommand implements CommandExecutor {

    private static final List<String> ROLES = List.of("lobby", "wait", "game", "duel", "onlyup");

    private final DeadCyclePlugin plugin;

    public DcCommand(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.isOp()) {
            sender.sendMessage("§cКоманда только для администраторов.");
            return true;
        }
        if (args.length != 4 || !args[0].equalsIgnoreCase("world") || !args[1].equalsIgnoreCase("set")) {
            sender.sendMessage("§eИспользование: /dc world set <мир> <" + String.join("|", ROLES) + ">");
            return true;
        }
        // Lowercasing with Locale.ROOT matches roles case-insensitively without the server's
        // default locale altering letters.
        String role = args[3].toLowerCase(Locale.ROOT);
        if (!ROLES.contains(role)) {
            sender.sendMessage("§cНеизвестная роль: §f" + args[3] + "§c. Роли: " + String.join(", ", ROLES));
            return true;
        }
        World world = Bukkit.getWorld(args[2]);
        if (world == null) {
            sender.sendMessage("§cМир не найден или не загружен: §f" + args[2]);
            return true;
        }
        // The loaded world's own name is written, not the raw typed argument.
        plugin.getConfig().set("worlds." + role, world.getName());
        plugin.saveConfig();
        sender.sendMessage("§aМир §f" + world.getName() + "§a назначен: §f" + role);
        return true;
    }
}
