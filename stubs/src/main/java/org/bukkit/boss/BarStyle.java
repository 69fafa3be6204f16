// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
