// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8), ZOMBIE(0.6, 1.95), ARROW(0.5, 0.5), ITEM(0.25, 0.25), BLOCK_DISPLAY(0, 0);

    private final double width, height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
}
