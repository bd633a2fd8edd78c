// Stand-in for the Bukkit API type org.bukkit.inventory.ShapedRecipe (called members only; the stand-in serves no recipes).
package org.bukkit.inventory;

import java.util.*;

public class ShapedRecipe implements Recipe {
    private final ItemStack result; private final String[] shape; private final Map<Character, ItemStack> ingredients;
    public ShapedRecipe(ItemStack result, String[] shape, Map<Character, ItemStack> ingredients) { this.result = result; this.shape = shape; this.ingredients = ingredients; }
    @Override public ItemStack getResult() { return result.clone(); }
    public String[] getShape() { return shape.clone(); }
    public Map<Character, ItemStack> getIngredientMap() { return new LinkedHashMap<>(ingredients); }
}
