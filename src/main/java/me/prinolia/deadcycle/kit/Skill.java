package me.prinolia.deadcycle.kit;

import org.bukkit.entity.Player;

/**
 * Cost and cooldown take the player, so each may differ per player.
 */
public interface Skill {
    String getId();

    String getDisplayName();

    /** Стоимость способности в мане для данного игрока. */
    double getManaCost(Player player);

    /** Кулдаун способности для этого игрока в мс. */
    long getCooldownMs(Player player);

    boolean canUse(Player player);

    String getErrorMessage(Player player);

    void activate(Player player);

    void reset();
}
