// Stand-in for Bukkit's Enchantment (Paper API), for running FRAC without a server.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment FROST_WALKER = new Enchantment("FROST_WALKER");
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
