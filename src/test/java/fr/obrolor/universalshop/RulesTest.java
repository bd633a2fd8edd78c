/*
 * Calls the pure rule classes directly: Pricing quotes, Money parsing and bounds, CommandPolicy
 * paths, AdminPermissions scopes, Rotation picks and Demand decay. Failures are
 * IllegalArgumentException messages checked by their start.
 */
package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The rules the shop jobs rest on, called directly. */
class RulesTest {
    static void fails(String reason, Executable call) { String m = assertThrows(IllegalArgumentException.class, call).getMessage(); assertTrue(m.startsWith(reason), m); }

    /**
     * Applies one rule to each input and joins the results with spaces, so a single assertion
     * covers a table of cases.
     */
    static String each(Function<String, Object> rule, String... inputs) { return Stream.of(inputs).map(i -> String.valueOf(rule.apply(i))).collect(Collectors.joining(" ")); }

    /**
     * Fixes buy 10000, sell 2500, a 0.002 step for each unit and factor bounds of 0.8 and 1.5.
     */
    static long dynamic(long demand, int count, boolean buying) { return Pricing.quote(10000, 2500, demand, count, buying, 0.002, 0.8, 1.5, 0, 0); }

    /**
     * A zero step and fixed bounds of 1 make the price flat, leaving only discount and tax.
     */
    static long flat(long buy, long sell, boolean buying, double discount, double tax) { return Pricing.quote(buy, sell, 0, 1, buying, 0, 1, 1, discount, tax); }

    @Test void pricing() {
        // Like the diamond: buys climb from the demand level, sells step down from one below, the factor stays in 0.8..1.5.
        assertEquals(10000 + 10020 + 10040, dynamic(0, 3, true));
        assertEquals(2495 + 2490, dynamic(0, 2, false));
        // A demand of 1000 would raise the factor to 3; the cap of 1.5 gives 15000.
        assertEquals(15000, dynamic(1000, 1, true));
        // A demand of -1000 pushes the factor below zero; the floor of 0.8 gives 2000.
        assertEquals(2000, dynamic(-1000, 1, false));
        // Factors are decimal: 1.128 at demand 64, and 2815 + 2810 + 2805 + 2800 + 2795 for five sold back from there.
        assertEquals(11280, dynamic(64, 1, true));
        assertEquals(14025, dynamic(64, 5, false));
        // A discount stops at the sell price; tax rounds up on buys, down on sells (which get no discount).
        assertEquals(80, flat(100, 80, true, 0.5, 0));
        // 101 × 1.5 is 151.5, rounded up to 152 on a buy.
        assertEquals(152, flat(101, 0, true, 0, 0.5));
        // A sale gets no discount: 101 × 0.5 is 50.5, rounded down to 50.
        assertEquals(50, flat(200, 101, false, 0.9, 0.5));
        fails("Invalid quote", () -> Pricing.quote(1, 1, 0, 2305, true, 0, 1, 1, 0, 0));
        fails("This product cannot be sold", () -> flat(100, -1, false, 0, 0));
    }

    @Test void money() {
        assertEquals(1234, Money.parse("12.34"));
        assertThrows(ArithmeticException.class, () -> Money.parse("1.005"));
        for (String text : new String[] {"-1", "90000000000.01"}) fails("Amount is outside", () -> Money.parse(text));
        fails("Balance or total", () -> Money.add(Money.MAX, 1));
        assertEquals(1235, Money.fromProvider(12.345));
        assertEquals(Money.MAX, Money.fromProvider(1e20));
        fails("Economy provider", () -> Money.fromProvider(Double.NaN));
        // Scaling 101 by 1.5 gives 152 when rounding up and 151 when rounding down.
        assertEquals(152 + 151, Money.scaled(101, 1.5, true) + Money.scaled(101, 1.5, false));
    }

    @Test void commandPolicy() {
        // The empty path is shop, Admin,Add,x becomes admin.add, market,2 becomes market, and an
        // unknown word such as iron becomes search.
        assertEquals("shop admin.add market search", each(a -> CommandPolicy.path(a.isEmpty() ? new String[0] : a.split(",")), "", "Admin,Add,x", "market,2", "iron"));
        CommandPolicy policy = new CommandPolicy(List.of("admin", "Market List"));
        // Disabling admin covers its subpaths; Market List is matched without case and disables
        // only market list, not market itself.
        assertEquals("false false true true", each(policy::enabled, "admin.manage.stock", "market list", "market", "buy"));
        assertFalse(new CommandPolicy(List.of("shop")).enabled("balance"));
        fails("Unknown disabled command: fly", () -> new CommandPolicy(List.of("fly")));
    }

    @Test void adminPermissions() {
        assertEquals("catalog catalog backup manage stock history manage",
                each(AdminPermissions::scope, "admin:add", "sign", "export", "command", "admin:manage:restock", "manage.report", "manage.open"));
        Set<String> held = Set.of("universalshop.admin.stock", "universalshop.admin.nothing");
        // Only the stock scope is held, and with it the panel and reset-demand are allowed but
        // catalog add is not.
        assertEquals("true true false false", each(a -> AdminPermissions.allowed(held::contains, a), "panel", "manage.reset-demand", "add", "nothing"));
        assertFalse(AdminPermissions.allowed(Set.<String>of()::contains, "admin"));
        assertTrue(AdminPermissions.allowed("universalshop.admin"::equals, "anything"));
    }

    @Test void rotationAndDemand() {
        Set<String> picked = Rotation.pick(List.of("a", "b", "c", "d", "e"), "seed", 7, 2);
        assertEquals(2, picked.size());
        // The same items in reverse order give the same pick.
        assertEquals(picked, Rotation.pick(List.of("e", "d", "c", "b", "a"), "seed", 7, 2));
        // Asking for more items than exist returns all of them.
        assertEquals(Set.of("a", "b"), Rotation.pick(List.of("b", "a"), "seed", 7, 5));
        assertTrue(Rotation.pick(List.of("a"), "seed", 7, -1).isEmpty());
        // 1000 decays to 250 after 9,000,000 ms, which is 2.5 hours.
        assertEquals(250, Demand.decayed(1000, 0, 9_000_000, 1));
        assertEquals(0, Demand.decayed(1000, 0, 1000L * 3_600_000, 1));
        // With no time passed, or with a last argument of 0, the value stays 1000.
        assertEquals(1000 + 1000, Demand.decayed(1000, 5, 5, 1) + Demand.decayed(1000, 0, 9_000_000, 0));
    }
}
