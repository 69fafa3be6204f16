// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
