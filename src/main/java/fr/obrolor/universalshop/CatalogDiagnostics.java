/*
 * Produces advisory warning lines about the shop catalog. It flags free products, products whose
 * demand never recovers, item products sharing an item template in overlapping worlds, and
 * crafting recipes whose output sells above the cheapest configured buy cost of its ingredients.
 * Item products are those without commands, and only they enter the duplicate and recipe checks.
 * Recipes come from the server's recipe iterator, and only shaped and shapeless ones are costed.
 * The list always ends with the advisory disclaimer.
 */
package fr.obrolor.universalshop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

public final class CatalogDiagnostics {
    private CatalogDiagnostics() {}

    public static List<String> inspect(UniversalShop plugin) {
        List<String> result = new ArrayList<>();
        List<Product> items = new ArrayList<>();
        for (Product p : plugin.products.values()) {
            if (p.commands.isEmpty()) items.add(p);
            if (p.buy == 0) result.add("FREE PURCHASE: " + p.id + " is free; verify that this is intended.");
            if (p.step > 0 && p.decayHours == 0) {
                result.add("STICKY DEMAND: " + p.id + " has no automatic demand recovery (dynamic.decay-hours).");
            }
        }

        // Pairs of item products with the same template in overlapping worlds.
        for (int i = 0; i < items.size(); i++) for (int j = i + 1; j < items.size(); j++) {
            Product a = items.get(i), b = items.get(j);
            if (a.item.isSimilar(b.item) && worldsOverlap(a.worlds, b.worlds)) {
                result.add("DUPLICATE ITEM: " + a.id + " and " + b.id
                        + " share an exact item template; sales choose the better initial unit payout.");
                // Both directions are checked, since either product may be the one bought and the
                // other sold.
                duplicate(result, a, b); duplicate(result, b, a);
            }
        }

        // Lowest buy price per material:durability for items without meta; products with a
        // negative buy price are left out.
        Map<String, Long> costs = new HashMap<>();
        for (Product p : items) if (p.buy >= 0 && !p.item.hasItemMeta()) {
            String key = key(p.item);
            Long previous = costs.get(key);
            if (previous == null || p.buy < previous) costs.put(key, p.buy);
        }
        Iterator<Recipe> recipes = Bukkit.recipeIterator();
        while (recipes.hasNext()) {
            Recipe recipe = recipes.next();
            ItemStack output = recipe.getResult();
            if (output == null || output.getAmount() < 1 || output.hasItemMeta()) continue;
            List<ItemStack> ingredients = ingredients(recipe);
            if (ingredients == null || ingredients.isEmpty()) continue;
            long cost = 0;
            boolean known = true;
            for (ItemStack ingredient : ingredients) {
                if (ingredient == null || ingredient.getType() == Material.AIR) continue;
                Long unit = ingredientCost(costs, ingredient);
                try {
                    // An unpriced ingredient or an overflowing total drops the whole recipe rather
                    // than under-counting its cost.
                    if (unit == null) { known = false; break; }
                    // Each slot adds its amount times the unit price, with amount at least 1; four
                    // slots of a 5-cost item total 20.
                    cost = Math.addExact(cost, Math.multiplyExact(unit, Math.max(1, ingredient.getAmount())));
                } catch (ArithmeticException huge) { known = false; break; }
            }
            if (!known) continue;
            // Base sell price times output count is compared with the ingredient cost; an
            // overflowing product is silently skipped.
            for (Product p : items) if (p.sell >= 0 && p.item.isSimilar(output)) try {
                long proceeds = Math.multiplyExact(p.sell, output.getAmount());
                if (proceeds > cost) result.add("CRAFTING REVIEW: " + p.id + " x" + output.getAmount()
                        + " sells at base " + Money.format(proceeds) + " versus configured ingredient buy cost "
                        + Money.format(cost) + "; inspect permissions, tax, promotions and recipe availability.");
            } catch (ArithmeticException ignored) {}
        }
        if (result.isEmpty()) result.add("No duplicate/base-price recipe issue found in the currently available catalog and recipes.");
        result.add("Advisory only: discounts, dynamic extremes, farms, custom command effects and external recipes are not an economic proof.");
        return result;
    }

    /**
     * An empty world list counts as every world, so it overlaps anything.
     */
    static boolean worldsOverlap(List<String> a, List<String> b) {
        return a.isEmpty() || b.isEmpty() || !Collections.disjoint(a, b);
    }

    /**
     * Flags buying one product and selling it as the other. It reports directly when the base sell
     * exceeds the base buy. Otherwise it compares Money.scaled of the sell price with sell.max
     * against the larger of buy.buy and buy.sell, each scaled with buy.min. A negative price means
     * that side is not offered.
     */
    private static void duplicate(List<String> result, Product buy, Product sell) {
        if (buy.buy < 0 || sell.sell < 0) return;
        if (sell.sell > buy.buy) result.add("BASE RESALE LOOP: buy " + buy.id + " for " + Money.format(buy.buy)
                + ", sell as " + sell.id + " for " + Money.format(sell.sell) + "; check shared permission/world access.");
        else try {
            if (Money.scaled(sell.sell, sell.max, false) > Math.max(
                    Money.scaled(buy.buy, buy.min, true), buy.sell < 0 ? 0L : Money.scaled(buy.sell, buy.min, true))) {
                result.add("DYNAMIC RESALE REVIEW: " + buy.id + " -> " + sell.id
                        + " can overlap at independent demand extremes.");
            }
        } catch (ArithmeticException | IllegalArgumentException extreme) {
            result.add("PRICE RANGE REVIEW: " + buy.id + " / " + sell.id
                    + " has a configured dynamic extreme above the supported money range.");
        }
    }

    private static String key(ItemStack item) { return item.getType().name() + ":" + item.getDurability(); }
    private static Long ingredientCost(Map<String, Long> costs, ItemStack item) {
        // Durability Short.MAX_VALUE or -1 is treated as any variant and takes the cheapest price
        // of that material; other values need an exact material:durability entry.
        if (item.getDurability() != Short.MAX_VALUE && item.getDurability() != (short)-1) return costs.get(key(item));
        Long best = null;
        for (Map.Entry<String, Long> entry : costs.entrySet()) {
            if (entry.getKey().startsWith(item.getType().name() + ":") && (best == null || entry.getValue() < best)) best = entry.getValue();
        }
        return best;
    }

    /**
     * Shaped recipes are expanded row by row, so a repeated letter counts once per slot and
     * unmapped letters are skipped. Other recipe types return null and are ignored.
     */
    private static List<ItemStack> ingredients(Recipe recipe) {
        if (recipe instanceof ShapelessRecipe) return ((ShapelessRecipe) recipe).getIngredientList();
        if (recipe instanceof ShapedRecipe) {
            ShapedRecipe shaped = (ShapedRecipe) recipe;
            Map<Character, ItemStack> map = shaped.getIngredientMap();
            List<ItemStack> ingredients = new ArrayList<>();
            for (String row : shaped.getShape()) for (char c : row.toCharArray()) {
                ItemStack item = map.get(c); if (item != null) ingredients.add(item);
            }
            return ingredients;
        }
        return null;
    }
}
