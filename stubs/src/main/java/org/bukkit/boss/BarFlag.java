// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
