/*
 * Computes the total price for buying or selling count units, pricing each unit at its own demand
 * level so the price moves with every unit. The inputs are checked first, each unit is priced in
 * cents through Money, and the sum is bounded by Money.add.
 */
package fr.obrolor.universalshop;

/** Pure, bounded market quote calculation. It has no Bukkit dependency. */
public final class Pricing {
    private Pricing() {}

    public static long quote(final long buy, final long sell, final long demand,
                             final int count, final boolean buying, final double step,
                             final double min, final double max,
                             final double discount, final double tax) {
        // count is capped at 2,304, which is 36 stacks of 64.
        if (count < 1 || count > 64 * 36 || min <= 0 || max < min || step < 0 ||
            !Double.isFinite(step) || !Double.isFinite(min) || !Double.isFinite(max) ||
            !Double.isFinite(discount) || !Double.isFinite(tax) || discount < 0 ||
            discount > 1 || tax < 0 || tax > 1)
            throw new IllegalArgumentException("Invalid quote parameters.");
        final long base = buying ? buy : sell;
        // A negative base price marks the side as disabled.
        if (base < 0) throw new IllegalArgumentException(buying ? "This product cannot be bought." : "This product cannot be sold.");
        long total = 0;
        for (int i = 0; i < count; i++) {
            // Buying unit i uses demand + i, while selling uses demand - i - 1; selling 2 at
            // demand 10 uses levels 9 and 8.
            final double level = buying ? (double) demand + i : demand - i - 1D;
            // With step 0.005, level 10 gives 1.05, which is then clamped to [min, max].
            final double factor = Math.max(min, Math.min(max, 1D + level * step));
            long unit;
            if (buying) {
                // The buy price never drops below the scaled sell price.
                final long floor = sell < 0 ? 0 : Money.scaled(sell, factor, true);
                unit = Math.max(floor, Money.scaled(buy, factor * (1D - discount), true));
                // Tax is added after the floor and rounded up; selling subtracts tax from the
                // factor and rounds down.
                unit = Money.scaled(unit, 1D + tax, true);
            } else unit = Money.scaled(sell, factor * (1D - tax), false);
            // Throws once the running total passes Money.MAX.
            total = Money.add(total, unit);
        }
        return total;
    }
}
