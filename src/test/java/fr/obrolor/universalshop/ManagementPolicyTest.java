/*
 * Checks ManagementPolicy, which reads a management section of YAML and answers three questions:
 * whether the shop is open at an instant, whether a trade may be recorded in a shared YAML state,
 * and what campaign discount applies. Every check passes its instant in, so results depend only on
 * T and the offsets from it.
 */
package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ManagementPolicyTest {
    static final UUID A = UUID.randomUUID();
    static final Instant T = Instant.parse("2030-01-04T22:00:00Z"); // a Friday

    static ManagementPolicy policy(String yaml) throws Exception {
        YamlConfiguration c = new YamlConfiguration(); c.loadFromString("management:\n" + yaml); return new ManagementPolicy(c);
    }
    /**
     * Unlike the other tests' helpers, this matches the message anywhere, not only at its start.
     */
    static void fails(String part, Executable e) { String m = assertThrows(IllegalArgumentException.class, e).getMessage(); assertTrue(m.contains(part), m); }

    @Test void accessSchedule() throws Exception {
        ManagementPolicy p = policy("  access: {enabled: true, schedule-enabled: true, opens: '22:00', closes: '02:00', days: [friday]}\n");
        // Overnight hours count for the day the window opened; closing time excluded.
        assertTrue(p.open(T) && p.open(T.plusSeconds(14340)));
        // 14400 s after T is 02:00, the closing time; 86400 s later is Saturday at 22:00, not a
        // listed day; 75600 s before T is Friday at 01:00, which belongs to Thursday's window.
        assertFalse(p.open(T.plusSeconds(14400)) || p.open(T.plusSeconds(86400)) || p.open(T.minusSeconds(75600)));
    }

    @Test void tradeRules() throws Exception {
        ManagementPolicy p = policy("  product-rules: {enabled: true, paused-categories: [farming], entries: {s: {max-order: 10, global-daily-buy: 12}, d: {sell-enabled: false}}}\n"
                + "  budgets: {enabled: true, daily-spend: 5}\n  personal: {enabled: true}\n");
        YamlConfiguration s = new YamlConfiguration();
        // 11 units pass max-order 10 for s.
        fails("order limits", () -> p.record(s, A, "s", "B", 11, 1, true, T));
        // The category Farming is caught by paused-categories farming despite the capital.
        fails("Trading is paused", () -> p.record(s, A, "w", "Farming", 1, 1, true, T));
        fails("Trading is paused", () -> p.record(s, A, "d", "B", 1, 1, false, T));
        p.record(s, A, "d", "B", 1, 300, true, T); p.record(s, A, "s", "B", 10, 200, true, T);
        // 10 of s are already bought today, so 3 more would pass global-daily-buy 12.
        fails("quota", () -> p.record(s, A, "s", "B", 3, 0, true, T));
        // After 300 and 200 are spent by the two buys, even a spend of 1 is refused under
        // daily-spend 5.
        fails("budget", () -> p.record(s, A, "a", "B", 1, 1, true, T));
        p.record(s, A, "s", "B", 10, 500, true, T.plusSeconds(7200)); // next UTC day: quota and budget restart
        for (int i = 0; i < 25; i++) p.record(s, A, "i" + i, "X", 1, 0, false, T);
        var recent = s.getStringList("management.personal." + A + ".recent");
        // Of 25 records only the latest 20 ids stay, newest first.
        assertTrue(recent.size() == 20 && recent.get(0).equals("i24"), recent.toString());
    }

    @Test void campaignsByPermissionAndWindow() throws Exception {
        ManagementPolicy p = policy("  campaigns: {enabled: true, entries: {v: {discount-percent: 40, starts: '2030-01-01T00:00:00Z', ends: '2030-01-04T22:00:00Z', permission: vip}}}\n");
        assertEquals(0.40, p.discount(null, A, "x", "X", "vip"::equals, T.minusSeconds(1)), 1e-9);
        // Without the vip permission there is no discount, and at the ends instant the campaign
        // has already closed.
        assertEquals(0.0, p.discount(null, A, "x", "X", n -> false, T.minusSeconds(1)) + p.discount(null, A, "x", "X", "vip"::equals, T), 1e-9);
    }
}
