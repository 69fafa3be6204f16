// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean isOp();
}
