// Stand-in for the Bukkit API type org.bukkit.inventory.ShapelessRecipe (called members only; the stand-in serves no recipes).
package org.bukkit.inventory;

import java.util.*;

public class ShapelessRecipe implements Recipe {
    private final ItemStack result; private final List<ItemStack> ingredients;
    public ShapelessRecipe(ItemStack result, List<ItemStack> ingredients) { this.result = result; this.ingredients = ingredients; }
    @Override public ItemStack getResult() { return result.clone(); }
    public List<ItemStack> getIngredientList() { return new ArrayList<>(ingredients); }
}
