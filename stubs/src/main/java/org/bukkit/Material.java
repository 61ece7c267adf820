// Stand-in for Bukkit's Material (Paper API), for running FRAC without a server.
package org.bukkit;

public enum Material {
    AIR(false),
    STONE(true), STONE_SLAB(true), DEEPSLATE(true), TUFF(true), NETHERRACK(true), BLACKSTONE(true),
    DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true), EMERALD_ORE(true), DEEPSLATE_EMERALD_ORE(true),
    ANCIENT_DEBRIS(true),
    ICE(true), PACKED_ICE(true), BLUE_ICE(true), FROSTED_ICE(true),
    SLIME_BLOCK(true), HONEY_BLOCK(true), SOUL_SAND(true), SOUL_SOIL(true),
    POWDER_SNOW(false), SCAFFOLDING(false), BUBBLE_COLUMN(false), WATER(false), LAVA(false),
    COBWEB(false), LADDER(false), VINE(false),
    TWISTING_VINES(false), TWISTING_VINES_PLANT(false), WEEPING_VINES(false), WEEPING_VINES_PLANT(false),
    CAVE_VINES(false), CAVE_VINES_PLANT(false),
    BOW(false), CROSSBOW(false), TRIDENT(false), SHIELD(false), SPYGLASS(false),
    DIAMOND_SWORD(false), DIAMOND_PICKAXE(false), DIAMOND_BOOTS(false), LEATHER_BOOTS(false),
    ELYTRA(false), TOTEM_OF_UNDYING(false),
    BREAD(false, true), GOLDEN_APPLE(false, true);

    private final boolean solid;
    private final boolean edible;

    Material(boolean solid) {
        this(solid, false);
    }

    Material(boolean solid, boolean edible) {
        this.solid = solid;
        this.edible = edible;
    }

    /** True for blocks a player collides with. */
    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isEdible() {
        return edible;
    }
}
