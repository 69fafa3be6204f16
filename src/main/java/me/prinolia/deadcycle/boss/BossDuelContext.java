package me.prinolia.deadcycle.boss;

import java.util.UUID;

import org.bukkit.Location;

/**
 * The shared state of one boss duel, read by the manager and its services. The duel day is kept
 * after the duel ends; everything else is reset by the end of the duel.
 */
final class BossDuelContext {
    private boolean active;
    private BossDuelManager.Stage stage = BossDuelManager.Stage.NONE;
    private Location duelCenter;
    private UUID duelPlayerUuid;
    private UUID bossUuid;
    private Location lastInsideLocation;
    private boolean internalTeleport;
    private int duelDay;

    boolean isActive() { return active; }
    void setActive(boolean active) { this.active = active; }

    BossDuelManager.Stage getStage() { return stage; }
    void setStage(BossDuelManager.Stage stage) { this.stage = stage; }

    Location getDuelCenter() { return duelCenter; }
    void setDuelCenter(Location duelCenter) { this.duelCenter = duelCenter; }

    UUID getDuelPlayerUuid() { return duelPlayerUuid; }
    void setDuelPlayerUuid(UUID duelPlayerUuid) { this.duelPlayerUuid = duelPlayerUuid; }

    UUID getBossUuid() { return bossUuid; }
    void setBossUuid(UUID bossUuid) { this.bossUuid = bossUuid; }

    Location getLastInsideLocation() { return lastInsideLocation; }
    void setLastInsideLocation(Location lastInsideLocation) { this.lastInsideLocation = lastInsideLocation; }

    boolean isInternalTeleport() { return internalTeleport; }
    void setInternalTeleport(boolean internalTeleport) { this.internalTeleport = internalTeleport; }

    int getDuelDay() { return duelDay; }
    void setDuelDay(int duelDay) { this.duelDay = duelDay; }
}
