/*
 * Tracks one pending form token per player. Opening a new form replaces the old token, and consume
 * accepts only the current token, once.
 */
package fr.obrolor.universalshop;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class FormSessions {
    private final Map<UUID, UUID> active = new HashMap<>();

    UUID open(UUID player) {
        UUID token = UUID.randomUUID();
        active.put(player, token);
        return token;
    }

    boolean consume(UUID player, UUID token, long expiry, long now) {
        if (!token.equals(active.get(player))) return false;
        // The token is removed even when expired, so a late submission cannot be retried.
        active.remove(player);
        return now <= expiry;
    }

    void close(UUID player) { active.remove(player); }
    void clear() { active.clear(); }
}
