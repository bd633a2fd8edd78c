package fr.obrolor.universalshop;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Exact integer cents. */
public final class Money {
    /**
     * Cap in cents, equal to 90 billion whole units.
     */
    public static final long MAX = 9_000_000L * 1_000_000L;

    private Money() {}

    public static long parse(final String text) {
        // UNNECESSARY throws if more than two decimals are given. "12.34" becomes 1234, while
        // "1.005" fails.
        final long value = new BigDecimal(text).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
        if (value < 0 || value > MAX) throw new IllegalArgumentException("Amount is outside the supported range.");
        return value;
    }

    public static long add(final long a, final long b) {
        final long value = Math.addExact(a, b);
        if (value < 0 || value > MAX) throw new IllegalArgumentException("Balance or total is outside the supported range.");
        return value;
    }

    public static String format(final long cents) {
        // 1234 formats as "12.34".
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    public static long fromProvider(final double amount) {
        if (!Double.isFinite(amount) || amount < 0) {
            throw new IllegalArgumentException("Economy provider returned an invalid balance.");
        }
        final BigDecimal cents = BigDecimal.valueOf(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP);
        // Provider balances above MAX are clamped to MAX instead of rejected.
        return cents.compareTo(BigDecimal.valueOf(MAX)) > 0 ? MAX : cents.longValueExact();
    }

    public static long scaled(final long cents, final double factor, final boolean roundUp) {
        if (!Double.isFinite(factor) || factor < 0) throw new IllegalArgumentException("Invalid price factor.");
        // The caller chooses the direction: CEILING for amounts a player pays, FLOOR for payouts.
        // 101 cents at factor 1.5 is 151.5, which gives 152 or 151. The factor is rounded to 15 digits first,
        // so a binary error such as 1 + 64 * 0.002 = 1.1280000000000001 does not cost a whole cent.
        final long value = BigDecimal.valueOf(cents).multiply(BigDecimal.valueOf(factor).round(new MathContext(15))).setScale(0, roundUp ? RoundingMode.CEILING : RoundingMode.FLOOR).longValueExact();
        if (value < 0 || value > MAX) throw new IllegalArgumentException("Price exceeds the supported range.");
        return value;
    }
}
