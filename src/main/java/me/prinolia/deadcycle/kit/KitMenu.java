package me.prinolia.deadcycle.kit;

import org.bukkit.Material;

/** Иконки китов для меню (квесты, достижения, дуэли, «Только вверх»). */
public class KitMenu {

    public static Material iconForKit(KitManager.Kit kit) {
        if (kit == null) return Material.BARRIER;
        return switch (kit) {
            case FIGHTER -> Material.IRON_SWORD;
            case MINER -> Material.IRON_PICKAXE;
            case BUILDER -> Material.STONE_BRICKS;
            case ARCHER -> Material.BOW;
            case BERSERK -> Material.IRON_AXE;
            case GRAVITATOR -> Material.CHORUS_FRUIT;
            case DUELIST -> Material.NETHER_STAR;
            case CLONER -> Material.ENDER_EYE;
            case SUMMONER -> Material.BONE;
            case PING -> Material.ENDER_PEARL;
            case HARPOONER -> Material.TRIDENT;
            case NANOKIBORG -> Material.NETHERITE_INGOT;
            case MEDIC -> Material.GOLDEN_APPLE;
            case EXORCIST -> Material.SOUL_LANTERN;
            case CURSED -> Material.WITHER_SKELETON_SKULL;
            case DIRECTOR -> Material.BRUSH;
            case SPECTRE -> Material.WITHER_ROSE;
            case YINYANG -> Material.GRAY_DYE;
        };
    }
}
