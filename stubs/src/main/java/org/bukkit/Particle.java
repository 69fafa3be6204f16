// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit;

/** Particles are not drawn by the stand-in: it has no client. */
public enum Particle {
    BLOCK, CAMPFIRE_SIGNAL_SMOKE, CLOUD, CRIT, DAMAGE_INDICATOR, DUST, ELECTRIC_SPARK, ENCHANT, END_ROD, EXPLOSION,
    FIREWORK, FLAME, GLOW, HAPPY_VILLAGER, HEART, PORTAL, SMOKE, SOUL, SOUL_FIRE_FLAME, SQUID_INK, SWEEP_ATTACK,
    WAX_ON, WITCH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
