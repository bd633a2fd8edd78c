/*
 * Reads one product section into immutable fields: the ID, display data, the item, prices in
 * cents, stock and limits, and dynamic pricing bounds. Any invalid value throws. The static
 * material helper resolves pipe-separated material aliases and is also used by menu layouts.
 */
package fr.obrolor.universalshop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/** One immutable conservative configuration entry. */
public final class Product {
    public final String id, name, category, permission;
    public final List<String> commands;
    public final ItemStack item;
    public final long buy, sell, stock, restockHours, dailyBuy, dailySell, decayHours;
    public final double step, min, max;
    public final boolean rotating, rotationOnly;
    public final List<String> worlds;

    public Product(final String id, final ConfigurationSection s) {
        // The ID must be 1 to 48 lowercase letters, digits, underscores or hyphens.
        if (!id.matches("[a-z0-9_-]{1,48}")) throw new IllegalArgumentException("Invalid product ID: " + id);
        this.id = id; name = s.getString("name", id); category = s.getString("category", "General");
        permission = s.getString("permission", ""); commands = Collections.unmodifiableList(s.getStringList("commands"));
        worlds = Collections.unmodifiableList(s.getStringList("worlds"));
        // A full item stack takes priority over material and data; a clone is stored.
        final ItemStack configured = s.getItemStack("item");
        if (configured != null) item = configured.clone();
        else {
            final Material material = material(s.getString("material", "STONE"));
            if (material == null) throw new UnsupportedOperationException("Unknown material: " + s.getString("material"));
            item = new ItemStack(material, 1, (short) s.getInt("data", 0));
        }
        if (item.getType() == Material.AIR || item.getMaxStackSize() < 1) throw new IllegalArgumentException("Invalid item: " + id);
        // The stored item always represents a single unit.
        item.setAmount(1);
        buy = price(s, "buy"); sell = price(s, "sell");
        // -1 disables a side; a sell price above the buy price is rejected only while buying is
        // enabled.
        if (sell > buy && buy >= 0) throw new IllegalArgumentException(id + ": sell price must not exceed buy price.");
        // Command products must leave sell at -1.
        if (!commands.isEmpty() && sell >= 0) throw new IllegalArgumentException(id + ": command products cannot be sold.");
        for (final String command : commands) if (command.trim().isEmpty() || command.contains("\n") || command.contains("\r"))
            throw new IllegalArgumentException("Invalid delivery command.");
        stock = s.getLong("stock", -1); restockHours = s.getLong("restock-hours", 0);
        dailyBuy = s.getLong("daily-buy-limit", 0); dailySell = s.getLong("daily-sell-limit", 0);
        // stock may be -1 to 1,000,000,000; restock and decay hours are capped at 876,000.
        if (stock < -1 || stock > 1_000_000_000L || restockHours < 0 || restockHours > 876000 || dailyBuy < 0 || dailySell < 0)
            throw new IllegalArgumentException("Invalid stock/limit for " + id);
        final boolean dynamic = s.getBoolean("dynamic.enabled", false);
        // With dynamic pricing off, step is 0 and min and max are 1, so every Pricing factor is 1.
        decayHours = dynamic ? s.getLong("dynamic.decay-hours", 0) : 0;
        if (decayHours < 0 || decayHours > 876000) throw new IllegalArgumentException("Invalid dynamic decay hours for " + id);
        step = dynamic ? s.getDouble("dynamic.step", 0.005) : 0;
        min = dynamic ? s.getDouble("dynamic.min", 0.5) : 1;
        max = dynamic ? s.getDouble("dynamic.max", 2.0) : 1;
        if (!Double.isFinite(step) || !Double.isFinite(min) || !Double.isFinite(max) ||
            step < 0 || min <= 0 || max < min || max > 1000)
            throw new IllegalArgumentException("Invalid dynamic pricing for " + id);
        rotating = s.getBoolean("rotating", false); rotationOnly = s.getBoolean("rotation-only", false);
        if (rotationOnly && !rotating) throw new IllegalArgumentException("rotation-only requires rotating: true.");
    }

    private static long price(final ConfigurationSection s, final String key) {
        // The value goes through String.valueOf so Money.parse sees the exact decimal: 12.5
        // becomes 1250 cents, 0.001 fails, and -1 or -1.0 means disabled.
        final String v = String.valueOf(s.get(key, -1));
        return v.equals("-1") || v.equals("-1.0") ? -1 : Money.parse(v);
    }

    /** Resolves pipe-separated aliases, trying them in reverse order on servers without OAK_PLANKS. */
    public static Material material(String aliases) {
        final List<String> names = new ArrayList<>(Arrays.asList(aliases.split("\\|")));
        // When OAK_PLANKS does not exist, the aliases are reversed, so "OAK_PLANKS|WOOD" tries
        // WOOD first.
        try { Material.valueOf("OAK_PLANKS"); } catch (final IllegalArgumentException oldServer) { Collections.reverse(names); }
        // The first trimmed, upper-cased alias that names a Material wins; null is returned if
        // none match, including for an empty string.
        for (final String alias : names) try {
            return Material.valueOf(alias.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignored) {}
        return null;
    }
}
