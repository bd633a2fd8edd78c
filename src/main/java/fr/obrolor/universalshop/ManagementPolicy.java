/*
 * Checks the `management` part of the plugin configuration once, in the constructor, so later
 * reads can assume each value has the right type, range and format; any bad value throws. At run
 * time `open` decides shop hours, `direction` applies pauses, `discount` picks the largest
 * applicable percentage, and `record` checks a trade against limits while updating a
 * caller-supplied state YAML. `record` writes into that state as it goes, and some writes come
 * before checks that can still throw, so a caller that needs consistency discards the state on
 * exception.
 */
package fr.obrolor.universalshop;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ManagementPolicy {
    /**
     * Each module has a boolean `management.<module>.enabled` switch.
     */
    public static final List<String> MODULES = Collections.unmodifiableList(Arrays.asList(
            "access", "product-rules", "budgets", "campaigns", "loyalty",
            "sale-protection", "analytics", "personal", "stock-alerts"));

    /**
     * Loaded from a serialized copy of the source, so it is a separate object; the source's
     * defaults are attached so absent keys can still resolve.
     */
    final YamlConfiguration config = new YamlConfiguration();
    /**
     * Used only for opening hours; daily counters in `record` use UTC instead.
     */
    final ZoneId zone;

    /**
     * Many calls below run only for their exceptions, and their results are discarded.
     */
    public ManagementPolicy(FileConfiguration source) throws Exception {
        config.loadFromString(SafeYaml.write(source));
        if (source.getDefaults() != null) {
            config.setDefaults(source.getDefaults());
        }
        for (String module : MODULES) {
            bool(module + ".enabled");
        }
        for (String flag : Arrays.asList("access.maintenance", "access.schedule-enabled",
                "sale-protection.named", "sale-protection.lore",
                "sale-protection.enchanted", "sale-protection.damaged")) {
            bool(flag);
        }
        for (String path : Arrays.asList("product-rules.entries", "campaigns.entries")) {
            // A key that exists but holds a scalar or list, not a section, is rejected.
            if (config.contains("management." + path) && section(path) == null) {
                throw new IllegalArgumentException("Expected a section: management." + path);
            }
        }
        zone = ZoneId.of(config.getString("management.access.timezone", "UTC"));
        LocalTime.parse(config.getString("management.access.opens", "00:00"));
        LocalTime.parse(config.getString("management.access.closes", "00:00"));
        // Day names must be full English enum names in any case, such as `monday`; abbreviations
        // throw.
        for (String day : config.getStringList("management.access.days")) {
            DayOfWeek.valueOf(day.toUpperCase(Locale.ROOT));
        }
        money("budgets.daily-spend", 0);
        money("budgets.daily-earn", 0);
        number("personal.max-favorites", 24, 1, 100);
        number("stock-alerts.threshold-percent", 20, 0, 100);
        number("stock-alerts.cooldown-seconds", 300, 1, 86_400);
        ConfigurationSection rules = section("product-rules.entries");
        if (rules != null) {
            for (String id : rules.getKeys(false)) {
                id(id);
                String key = "product-rules.entries." + id;
                if (rules.getConfigurationSection(id) == null) {
                    throw new IllegalArgumentException("Expected product rule section: " + id);
                }
                for (String flag : Arrays.asList("paused", "buy-enabled", "sell-enabled")) {
                    bool(key + "." + flag);
                }
                long min = number(key + ".min-order", 1, 1, 2304);
                long max = number(key + ".max-order", 2304, 1, 2304);
                // Each limit is checked alone, so a minimum above the maximum must be caught here.
                if (max < min) {
                    throw new IllegalArgumentException("Maximum order is below minimum for " + id);
                }
                number(key + ".cooldown-seconds", 0, 0, 31_536_000);
                number(key + ".global-daily-buy", 0, 0, 1_000_000_000);
                number(key + ".global-daily-sell", 0, 0, 1_000_000_000);
            }
        }
        ConfigurationSection campaigns = section("campaigns.entries");
        if (campaigns != null) {
            for (String id : campaigns.getKeys(false)) {
                id(id);
                String key = "campaigns.entries." + id;
                if (campaigns.getConfigurationSection(id) == null) {
                    throw new IllegalArgumentException("Expected campaign section: " + id);
                }
                bool(key + ".enabled");
                percent(key + ".discount-percent");
                // Both instants fall back to an empty string, which `Instant.parse` rejects, so
                // each campaign needs ISO-8601 `starts` and `ends` with the end strictly later.
                if (!Instant.parse(text(key + ".ends", "")).isAfter(
                        Instant.parse(text(key + ".starts", "")))) {
                    throw new IllegalArgumentException("Campaign end must follow its start: " + id);
                }
            }
        }
        // A missing `discount-percent` becomes the text "null", which fails to parse and rejects
        // the tier.
        for (Map<?, ?> tier : config.getMapList("management.loyalty.tiers")) {
            Money.parse(String.valueOf(tier.get("spent")));
            double value = Double.parseDouble(String.valueOf(tier.get("discount-percent")));
            if (!Double.isFinite(value) || value < 0 || value > 100) {
                throw new IllegalArgumentException("Invalid loyalty discount.");
            }
        }
    }

    /**
     * The whole ID must be 1 to 48 lowercase letters, digits, underscores or hyphens.
     */
    static void id(String id) {
        if (!id.matches("[a-z0-9_-]{1,48}")) {
            throw new IllegalArgumentException("Invalid ID: " + id);
        }
    }

    /**
     * An absent value passes; a quoted "true" is a string and is rejected.
     */
    private void bool(String path) {
        Object value = config.get("management." + path);
        if (value != null && !(value instanceof Boolean)) {
            throw new IllegalArgumentException("Expected true or false: management." + path);
        }
    }

    boolean enabled(String module) {
        return config.getBoolean("management." + module + ".enabled", false);
    }

    String text(String path, String fallback) {
        return config.getString("management." + path, fallback);
    }

    ConfigurationSection section(String path) {
        return config.getConfigurationSection("management." + path);
    }

    /**
     * Going through `String.valueOf` accepts both YAML integers and numeric strings; "1.5" or
     * "abc" throws, as does a value outside min..max.
     */
    long number(String path, long fallback, long min, long max) {
        Object raw = config.get("management." + path, fallback);
        long value;
        try {
            value = Long.parseLong(String.valueOf(raw));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Expected an integer: management." + path);
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException("Out of range: management." + path);
        }
        return value;
    }

    long money(String path, long fallback) {
        return Money.parse(String.valueOf(config.get("management." + path, fallback)));
    }

    /**
     * Accepts decimals such as 12.5; "NaN" parses but fails the finiteness check.
     */
    double percent(String path) {
        double value = Double.parseDouble(String.valueOf(config.get("management." + path, 0)));
        if (!Double.isFinite(value) || value < 0 || value > 100) {
            throw new IllegalArgumentException("Invalid percentage: " + path);
        }
        return value;
    }

    /**
     * With the access module off the shop is always open, and maintenance closes it whatever the
     * schedule. Equal open and close times mean all day. Example: opens 22:00, closes 06:00,
     * Saturday 02:00 local time is within the window and counts as Friday. An empty days list
     * allows every day.
     */
    public boolean open(Instant now) {
        if (!enabled("access")) {
            return true;
        }
        if (config.getBoolean("management.access.maintenance", false)) {
            return false;
        }
        if (!config.getBoolean("management.access.schedule-enabled", false)) {
            return true;
        }
        ZonedDateTime local = now.atZone(zone);
        LocalTime at = local.toLocalTime();
        LocalTime from = LocalTime.parse(text("access.opens", "00:00"));
        LocalTime to = LocalTime.parse(text("access.closes", "00:00"));
        DayOfWeek day = local.getDayOfWeek();
        boolean within;
        if (from.equals(to)) {
            within = true;
        } else if (from.isBefore(to)) {
            within = !at.isBefore(from) && at.isBefore(to);
        } else {
            within = !at.isBefore(from) || at.isBefore(to);
            // Overnight window: the hours after midnight belong to the day it opened
            if (at.isBefore(to)) {
                day = day.minus(1);
            }
        }
        List<String> days = config.getStringList("management.access.days");
        boolean allowedDay = days.isEmpty();
        for (String value : days) {
            if (value.equalsIgnoreCase(day.name())) {
                allowedDay = true;
            }
        }
        return within && allowedDay;
    }

    /**
     * A paused category overrides per-product flags; a product with no rule entry is allowed both
     * ways, since the flags default to open.
     */
    boolean direction(String id, String category, boolean buy) {
        if (!enabled("product-rules")) {
            return true;
        }
        for (String value : config.getStringList("management.product-rules.paused-categories")) {
            if (value.equalsIgnoreCase(category)) {
                return false;
            }
        }
        String path = "management.product-rules.entries." + id;
        return !config.getBoolean(path + ".paused", false)
                && config.getBoolean(path + (buy ? ".buy-enabled" : ".sell-enabled"), true);
    }

    /**
     * Returns a fraction, so a best of 15 percent gives 0.15. Percentages are not summed; the
     * largest applicable one wins. A campaign with no products and no categories targets
     * everything. Products match exactly and categories ignore case. The permission predicate is
     * consulted only when a permission is set. `starts` is inclusive and `ends` exclusive. Loyalty
     * compares the player's cumulative spend in `state` against each tier threshold.
     */
    public double discount(YamlConfiguration state, UUID player, String product,
            String category, Predicate<String> permission, Instant now) {
        double best = 0;
        if (enabled("campaigns")) {
            ConfigurationSection campaigns = section("campaigns.entries");
            if (campaigns != null) {
                for (String id : campaigns.getKeys(false)) {
                    ConfigurationSection campaign = campaigns.getConfigurationSection(id);
                    if (!campaign.getBoolean("enabled", true)) {
                        continue;
                    }
                    List<String> products = campaign.getStringList("products");
                    List<String> categories = campaign.getStringList("categories");
                    boolean target = (products.isEmpty() && categories.isEmpty()) || products.contains(product);
                    for (String name : categories) {
                        if (name.equalsIgnoreCase(category)) {
                            target = true;
                        }
                    }
                    String perm = campaign.getString("permission", "");
                    if (target && (perm.isEmpty() || permission.test(perm))
                            && !now.isBefore(Instant.parse(campaign.getString("starts")))
                            && now.isBefore(Instant.parse(campaign.getString("ends")))) {
                        best = Math.max(best, percent("campaigns.entries." + id + ".discount-percent"));
                    }
                }
            }
        }
        if (enabled("loyalty")) {
            for (Map<?, ?> tier : config.getMapList("management.loyalty.tiers")) {
                if (state.getLong("management.stats.players." + player + ".spent", 0)
                        >= Money.parse(String.valueOf(tier.get("spent")))) {
                    best = Math.max(best, Double.parseDouble(String.valueOf(tier.get("discount-percent"))));
                }
            }
        }
        return best / 100;
    }

    /**
     * When the stored date differs from the current UTC date, the whole subtree is cleared, so
     * every counter under it restarts from zero, and the new date is stamped.
     */
    private void day(YamlConfiguration state, String path, String date) {
        if (!date.equals(state.getString(path + ".date"))) {
            state.set(path, null);
            state.set(path + ".date", date);
        }
    }

    /**
     * `addExact` throws `ArithmeticException` on overflow instead of wrapping.
     */
    private void add(YamlConfiguration state, String path, long value) {
        state.set(path, Math.addExact(state.getLong(path, 0), value));
    }

    /**
     * A cap of zero means unlimited; the check runs before writing, so a rejected value leaves the
     * counter unchanged.
     */
    private void capped(YamlConfiguration state, String path, long value, long cap, String message) {
        long next = Math.addExact(state.getLong(path, 0), value);
        if (cap > 0 && next > cap) {
            throw new IllegalArgumentException(message);
        }
        state.set(path, next);
    }

    /**
     * Checks run in this order: input, hours, direction, order limits, cooldown, global quota,
     * budget, then statistics and recent list. Day keys use the UTC date, so quotas and budgets
     * roll over at UTC midnight whatever the access timezone.
     */
    public void record(YamlConfiguration next, UUID player, String product,
            String category, int quantity, long total, boolean buy, Instant now) {
        if (quantity < 1 || total < 0) {
            throw new IllegalArgumentException("Invalid management transaction.");
        }
        if (!open(now)) {
            throw new IllegalArgumentException(text("access.message", "The server shop is currently closed."));
        }
        if (!direction(product, category, buy)) {
            throw new IllegalArgumentException("Trading is paused for this product or direction.");
        }
        String date = now.atZone(ZoneOffset.UTC).toLocalDate().toString();
        if (enabled("product-rules")) {
            String rule = "product-rules.entries." + product;
            if (quantity < number(rule + ".min-order", 1, 1, 2304)
                    || quantity > number(rule + ".max-order", 2304, 1, 2304)) {
                throw new IllegalArgumentException("Quantity is outside this product's order limits.");
            }
            long cooldown = number(rule + ".cooldown-seconds", 0, 0, 31_536_000) * 1000;
            String last = "management.cooldowns." + player + "." + product;
            if (cooldown > 0) {
                // With a 60 s cooldown, a trade 45 s after the last one fails because 45000 <
                // 60000.
                if (next.contains(last) && now.toEpochMilli() - next.getLong(last) < cooldown) {
                    throw new IllegalArgumentException("This product is on cooldown for you.");
                }
                // The cooldown stamp is written before quota and budget checks, so it stays in
                // `next` even if one of those later throws.
                next.set(last, now.toEpochMilli());
            }
            // Global quotas count items (`quantity`), while budgets below count money (`total`).
            long cap = number(rule + (buy ? ".global-daily-buy" : ".global-daily-sell"), 0, 0, 1_000_000_000);
            if (cap > 0) {
                String path = "management.global." + product;
                day(next, path, date);
                capped(next, path + (buy ? ".buy" : ".sell"), quantity, cap,
                        "The server-wide daily product quota has been reached.");
            }
        }
        if (enabled("budgets")) {
            String path = "management.daily." + player;
            day(next, path, date);
            capped(next, path + (buy ? ".spent" : ".earned"), total,
                    money(buy ? "budgets.daily-spend" : "budgets.daily-earn", 0),
                    "Your daily shop budget has been reached.");
        }
        // Statistics are kept when loyalty is on even if analytics is off, because `discount`
        // reads the player's `spent` total. The player and the product get the same three
        // counters.
        if (enabled("analytics") || enabled("loyalty")) {
            for (String path : Arrays.asList("management.stats.players." + player,
                    "management.stats.products." + product)) {
                add(next, path + ".trades", 1);
                add(next, path + (buy ? ".bought" : ".sold"), quantity);
                add(next, path + (buy ? ".spent" : ".earned"), total);
            }
        }
        // The most recent product comes first and is never duplicated: with [a, b, c], trading b
        // gives [b, a, c]; the list keeps at most 20 entries.
        if (enabled("personal")) {
            String path = "management.personal." + player + ".recent";
            List<String> recent = new ArrayList<>(next.getStringList(path));
            recent.remove(product);
            recent.add(0, product);
            while (recent.size() > 20) {
                recent.remove(recent.size() - 1);
            }
            next.set(path, recent);
        }
    }
}
