/*
 * Holds mutable runtime state for one match world: its name, base center and radius, the current
 * phase snapshot, the siege and reset flags, and the last match start time. updateBase and
 * setPhaseSnapshot clamp or normalize their input. matchesWorld ties a Bukkit World to this
 * context by a case-insensitive name check.
 */
package me.prinolia.deadcycle.system;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Runtime-only context for one active match world.
 */
public final class MatchWorldContext {

    private final String worldName;
    private Location baseCenter;
    private int baseRadius;
    private String phaseName = "DAY";
    private int dayCount = 1;
    private int phaseSecondsLeft;
    private boolean siegeRunning;
    private boolean resetting;
    private long lastMatchStartAtMs;

    public MatchWorldContext(String worldName) {
        // A null name is stored as an empty string, so getWorldName never returns null.
        this.worldName = worldName == null ? "" : worldName;
    }

    public String getWorldName() {
        return worldName;
    }

    public Location getBaseCenter() {
        // Returns a copy, so callers cannot move the stored center; the value is null until
        // updateBase accepts a center.
        return baseCenter == null ? null : baseCenter.clone();
    }

    public int getBaseRadius() {
        return baseRadius;
    }

    public String getPhaseName() {
        return phaseName;
    }

    public int getDayCount() {
        return dayCount;
    }

    public int getPhaseSecondsLeft() {
        return phaseSecondsLeft;
    }

    public boolean isSiegeRunning() {
        return siegeRunning;
    }

    public boolean isResetting() {
        return resetting;
    }

    public long getLastMatchStartAtMs() {
        return lastMatchStartAtMs;
    }

    public void updateBase(Location center, int radius) {
        if (center == null || center.getWorld() == null) return;
        Location normalized = center.clone();
        // Snaps X and Z to the middle of the block, so X 10.9 becomes 10.5 and -3.2 becomes -3.5;
        // Y is kept as given.
        normalized.setX(Math.floor(normalized.getX()) + 0.5);
        normalized.setZ(Math.floor(normalized.getZ()) + 0.5);
        this.baseCenter = normalized;
        // The radius is never below 5, so a radius of 3 is stored as 5.
        this.baseRadius = Math.max(5, radius);
    }

    public void setPhaseSnapshot(String phaseName, int dayCount, int secondsLeft) {
        // A null or blank name keeps the previous phase, which starts as "DAY"; the day count is
        // floored at 1 and the seconds left at 0.
        if (phaseName != null && !phaseName.isBlank()) this.phaseName = phaseName;
        this.dayCount = Math.max(1, dayCount);
        this.phaseSecondsLeft = Math.max(0, secondsLeft);
    }

    public void setSiegeRunning(boolean siegeRunning) {
        this.siegeRunning = siegeRunning;
    }

    public void setResetting(boolean resetting) {
        this.resetting = resetting;
    }

    public void markMatchStarted() {
        // Wall-clock milliseconds; the value stays 0 until this is first called.
        this.lastMatchStartAtMs = System.currentTimeMillis();
    }

    public boolean matchesWorld(World world) {
        // A null world gives false, and the name check ignores case, so "Match_1" matches a
        // context named "match_1".
        return world != null && world.getName().equalsIgnoreCase(worldName);
    }
}
