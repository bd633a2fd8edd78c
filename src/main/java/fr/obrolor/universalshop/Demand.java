/*
 * Halves a demand value once per whole elapsed half-life, up to 64 halvings; 100 after 2.5 periods
 * becomes 25.
 */
package fr.obrolor.universalshop;

public final class Demand {
    private Demand() {}

    public static long decayed(long value, long updated, long now, long halfLifeHours) {
        if (halfLifeHours <= 0 || now <= updated || value == 0) return value;
        long periods = (long) Math.floor(((double) now - updated) / (halfLifeHours * 3_600_000.0));
        for (long i = 0; i < Math.min(periods, 64L) && value != 0; i++) value /= 2L;
        return value;
    }
}
