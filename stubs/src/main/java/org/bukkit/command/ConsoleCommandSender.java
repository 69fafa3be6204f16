// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.command;

import org.bukkit.Bukkit;

/** The server console as a command sender: what it receives is printed as "[console] text". */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[console] " + message); }
    @Override
    public String getName() { return "CONSOLE"; }
    @Override
    public boolean isOp() { return true; }
}
