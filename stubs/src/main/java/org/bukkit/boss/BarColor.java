// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
