// Stand-in for the Bukkit API type org.bukkit.inventory.Recipe (called members only).
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
