/*
 * Picks up to count ids from the candidates in a repeatable way: sorting first removes any
 * dependence on input order, then a shuffle seeded from the seed's hash and the period gives the
 * same selection for the same inputs.
 */
package fr.obrolor.universalshop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class Rotation {
    private Rotation() {}

    public static Set<String> pick(Collection<String> candidates, String seed, long period, int count) {
        List<String> ids = new ArrayList<>(candidates);
        Collections.sort(ids);
        Collections.shuffle(ids, new Random(((long) seed.hashCode() << 32) ^ period));
        // A negative count is clamped to zero and gives an empty set, and a count above the
        // candidate total returns all of them; the LinkedHashSet keeps the shuffled order.
        return new LinkedHashSet<>(ids.subList(0, Math.min(Math.max(0, count), ids.size())));
    }
}
