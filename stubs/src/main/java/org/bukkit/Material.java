// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true), STONE(true), DIRT(true), COBBLESTONE(true), OAK_PLANKS(true), OAK_LOG(true), OBSIDIAN(true), TNT(true),
    COBWEB(true), GRAY_STAINED_GLASS_PANE(true), DRAGON_EGG(true),
    WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1), MACE(1), BOW(1), CROSSBOW(1), TRIDENT(1),
    IRON_AXE(1), DIAMOND_AXE(1), NETHERITE_AXE(1), IRON_PICKAXE(1), DIAMOND_PICKAXE(1), DIAMOND_SHOVEL(1), DIAMOND_HOE(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1), SHIELD(1),
    POTION(1), SPLASH_POTION(1), WIND_CHARGE(64), ENDER_PEARL(16), FIREWORK_ROCKET(64), TOTEM_OF_UNDYING(1), ARROW(64),
    APPLE(64), GOLDEN_APPLE(64), ENCHANTED_GOLDEN_APPLE(64), GOLDEN_CARROT(64), BREAD(64), COOKED_BEEF(64), COOKED_PORKCHOP(64);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block) {
        this.block = block;
        this.maxStackSize = 64;
    }

    Material(int maxStackSize) {
        this.block = false;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Bukkit also turns spaces into underscores and drops other non-word characters; this only
     * uppercases and strips "MINECRAFT:", so "diamond sword" gives null here.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
