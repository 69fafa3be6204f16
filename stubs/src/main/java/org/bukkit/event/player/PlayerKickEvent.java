// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    /**
     * Paper's Cause has many more values, such as WHITELIST and BANNED.
     */
    public enum Cause { FLYING_PLAYER, FLYING_VEHICLE, PLUGIN, KICK_COMMAND, UNKNOWN }

    private String reason;
    private final Cause cause;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public PlayerKickEvent(Player player, String reason, Cause cause) {
        super(player);
        this.reason = reason;
        this.cause = cause;
    }
    public String getReason() { return reason; }
    public Cause getCause() { return cause; }
}
