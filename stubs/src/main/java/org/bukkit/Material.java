// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit;

import java.util.Locale;

/** S = solid block, N = block that is not solid, I = item only. */
public enum Material {
    STONE('S'), COBBLESTONE('S'), STONE_BRICKS('S'), SMOOTH_STONE('S'), GRASS_BLOCK('S'), DIRT('S'), BEDROCK('S'), SAND('S'),
    GRAVEL('S'), OBSIDIAN('S'), GLASS('S'), TINTED_GLASS('S'), PURPLE_STAINED_GLASS('S'), IRON_BLOCK('S'), GOLD_BLOCK('S'),
    DIAMOND_BLOCK('S'), AMETHYST_BLOCK('S'), BOOKSHELF('S'), CHEST('S'), ENDER_CHEST('S'), ENCHANTING_TABLE('S'), LODESTONE('S'),
    CRAFTING_TABLE('S'), BARRIER('S'), OAK_PLANKS('S'), SPRUCE_PLANKS('S'), SPRUCE_LOG('S'), SPRUCE_SLAB('S'), SPRUCE_STAIRS('S'), BIRCH_PLANKS('S'), JUNGLE_PLANKS('S'),
    ACACIA_PLANKS('S'), DARK_OAK_PLANKS('S'), MANGROVE_PLANKS('S'), CHERRY_PLANKS('S'), BAMBOO_PLANKS('S'), CRIMSON_PLANKS('S'),
    WARPED_PLANKS('S'), OAK_LOG('S'), OAK_WOOD('S'), OAK_SLAB('S'), OAK_STAIRS('S'), OAK_FENCE('S'), OAK_FENCE_GATE('S'),
    SPRUCE_FENCE('S'), BIRCH_FENCE('S'), JUNGLE_FENCE('S'), ACACIA_FENCE('S'), DARK_OAK_FENCE('S'), MANGROVE_FENCE('S'),
    CHERRY_FENCE('S'), BAMBOO_FENCE('S'), CRIMSON_FENCE('S'), WARPED_FENCE('S'), COBBLESTONE_WALL('S'), STONE_BRICK_WALL('S'),
    OAK_DOOR('S'), LANTERN('S'), SOUL_LANTERN('S'), LIGHTNING_ROD('S'), AIR('N'), CAVE_AIR('N'), VOID_AIR('N'), WATER('N'), LAVA('N'),
    SHORT_GRASS('N'), TALL_GRASS('N'), TORCH('N'), LADDER('N'), AMETHYST_CLUSTER('N'), WITHER_ROSE('N'), FIRE('N'),
    AMETHYST_SHARD('I'), ARROW('I'), SPECTRAL_ARROW('I'), TIPPED_ARROW('I'), BLACK_DYE('I'), GRAY_DYE('I'), LIGHT_BLUE_DYE('I'),
    LIME_DYE('I'), BLACK_STAINED_GLASS_PANE('I'), GRAY_STAINED_GLASS_PANE('I'), BLAZE_POWDER('I'), BONE('I'), BRUSH('I'),
    CHORUS_FRUIT('I'), CLOCK('I'), COMPASS('I'), RECOVERY_COMPASS('I'), ECHO_SHARD('I'), ENDER_EYE('I'), ENDER_PEARL('I'),
    FEATHER('I'), FIREWORK_STAR('I'), FLINT('I'), GOLDEN_APPLE('I'), GOLD_INGOT('I'), IRON_INGOT('I'), IRON_NUGGET('I'), LEAD('I'),
    NAME_TAG('I'), NETHERITE_INGOT('I'), NETHERITE_SCRAP('I'), NETHER_STAR('I'), NETHER_WART('I'), PHANTOM_MEMBRANE('I'),
    POTION('I'), PRISMARINE_CRYSTALS('I'), PRISMARINE_SHARD('I'), QUARTZ('I'), RABBIT_FOOT('I'), REDSTONE('I'), ROTTEN_FLESH('I'),
    SHIELD('I'), STICK('I'), TOTEM_OF_UNDYING('I'), TRIDENT('I'), BOW('I'), CROSSBOW('I'), MACE('I'), WITHER_SKELETON_SKULL('I'),
    ZOMBIE_HEAD('I'), WRITABLE_BOOK('I'), BOOK('I'), EXPERIENCE_BOTTLE('I'), LAPIS_LAZULI('I'), PAPER('I'), EMERALD('I'),
    DIAMOND('I'), BREAD('I'), COOKED_BEEF('I'), WOODEN_SWORD('I'), STONE_SWORD('I'), IRON_SWORD('I'), GOLDEN_SWORD('I'),
    DIAMOND_SWORD('I'), NETHERITE_SWORD('I'), WOODEN_AXE('I'), STONE_AXE('I'), IRON_AXE('I'), GOLDEN_AXE('I'), DIAMOND_AXE('I'),
    NETHERITE_AXE('I'), WOODEN_PICKAXE('I'), STONE_PICKAXE('I'), IRON_PICKAXE('I'), GOLDEN_PICKAXE('I'), DIAMOND_PICKAXE('I'),
    NETHERITE_PICKAXE('I'), LEATHER_HELMET('I'), LEATHER_CHESTPLATE('I'), LEATHER_LEGGINGS('I'), LEATHER_BOOTS('I'),
    CHAINMAIL_HELMET('I'), CHAINMAIL_CHESTPLATE('I'), CHAINMAIL_LEGGINGS('I'), CHAINMAIL_BOOTS('I'), IRON_HELMET('I'),
    IRON_CHESTPLATE('I'), IRON_LEGGINGS('I'), IRON_BOOTS('I'), GOLDEN_HELMET('I'), GOLDEN_CHESTPLATE('I'), GOLDEN_LEGGINGS('I'),
    GOLDEN_BOOTS('I'), DIAMOND_HELMET('I'), DIAMOND_CHESTPLATE('I'), DIAMOND_LEGGINGS('I'), DIAMOND_BOOTS('I'),
    NETHERITE_HELMET('I'), NETHERITE_CHESTPLATE('I'), NETHERITE_LEGGINGS('I'), NETHERITE_BOOTS('I');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isSolid() { return kind == 'S'; }
    public boolean isBlock() { return kind != 'I'; }
    public boolean isItem() { return !isAir() && this != WATER && this != LAVA && this != FIRE; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    public static Material getMaterial(String name) { return matchMaterial(name); }
}
