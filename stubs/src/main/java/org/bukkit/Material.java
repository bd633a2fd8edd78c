// Stand-in for the Bukkit API type org.bukkit.Material (the constants the project and data files use).
package org.bukkit;

// Stack sizes follow modern Minecraft: tools, weapons and enchanted books 1, signs and ender pearls 16, else 64.
public enum Material {
    AIR(0, 0), STONE, DIRT, GRASS_BLOCK, COBBLESTONE, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, SPRUCE_LOG, GLASS,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, REDSTONE,
    LAPIS_LAZULI, QUARTZ, WHEAT, BREAD, APPLE, CARROT, POTATO, SUGAR_CANE, PUMPKIN, MELON_SLICE, COOKED_BEEF, LEATHER,
    STRING, FEATHER, BONE, ARROW, BOW(1, 384), TORCH, BOOK, PAPER, CHEST, HOPPER, ANVIL, NAME_TAG, COMPASS, CLOCK,
    CRAFTING_TABLE, NETHER_STAR, DIAMOND_SWORD(1, 1561), DIAMOND_PICKAXE(1, 1561), IRON_SWORD(1, 250),
    IRON_PICKAXE(1, 250), EXPERIENCE_BOTTLE, ENDER_PEARL(16, 0), SLIME_BALL, OBSIDIAN, BARRIER, OAK_SIGN(16, 0),
    ENCHANTED_BOOK(1, 0);

    private final int maxStackSize;
    private final short maxDurability;
    Material() { this(64, 0); }
    Material(int maxStackSize, int maxDurability) { this.maxStackSize = maxStackSize; this.maxDurability = (short) maxDurability; }
    public int getMaxStackSize() { return maxStackSize; }
    public short getMaxDurability() { return maxDurability; }
}
