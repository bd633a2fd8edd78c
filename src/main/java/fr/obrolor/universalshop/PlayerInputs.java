/*
 * Collects one private chat reply per player after closing their menu. request stores a Pending
 * under the player's UUID. chat cancels the message on the async chat thread and hands the reply
 * to a main-thread task, which validates it and calls the handler. A newer request, a command,
 * quitting or the two-minute timer removes the entry. When the Bedrock support accepts the
 * request, no chat entry is made.
 */
package fr.obrolor.universalshop;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Private chat input for a player whose chest menu was already closed. */
final class PlayerInputs implements Listener {
    interface InputHandler {
        void accept(String value) throws Exception;
    }

    /**
     * submitted lets only the first chat message of a request through, even if several arrive
     * before the main-thread task runs.
     */
    private static final class Pending {
        final InputHandler handler;
        final long expires;
        final int maxLength;
        final AtomicBoolean submitted = new AtomicBoolean();

        Pending(final InputHandler handler, final long expires, final int maxLength) {
            this.handler = handler;
            this.expires = expires;
            this.maxLength = maxLength;
        }
    }

    private final UniversalShop plugin;
    private final ConcurrentMap<UUID, Pending> pending = new ConcurrentHashMap<>();

    PlayerInputs(final UniversalShop plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    void request(final Player player, final String prompt, final InputHandler handler) {
        request(player, prompt, 128, handler);
    }

    void request(final Player player, final String prompt, final int maxLength,
                 final InputHandler handler) {
        if (maxLength < 1 || maxLength > 4096) throw new IllegalArgumentException("Invalid input size limit.");
        // Any earlier request is dropped first, so a player has at most one pending input.
        cancel(player.getUniqueId()); player.closeInventory();
        if (plugin.bedrock != null && plugin.bedrock.input(player, prompt, maxLength, handler)) return;
        final UUID id = player.getUniqueId();
        // 120,000 ms matches the 2,400-tick timer below at 20 ticks per second.
        final Pending request = new Pending(handler, System.currentTimeMillis() + 120_000L, maxLength);
        pending.put(id, request); plugin.tell(player, prompt);
        plugin.tell(player, plugin.texts.format(player, "input.help", "&7Reply in chat within 2 minutes. Type cancel to stop. Your reply stays private."));
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override public void run() {
                // The two-argument remove clears only this request, so an old timer cannot end a
                // newer request or report a timeout for it.
                if (pending.remove(id, request) && player.isOnline())
                    plugin.tell(player, plugin.texts.format(player, "input.timeout", "&eInput expired. Open the menu again."));
            }
        }, 2_400L);
    }

    void cancel(final UUID id) {
        pending.remove(id);
        if (plugin.bedrock != null) plugin.bedrock.sessions.close(id);
    }
    void clear() { pending.clear(); }

    static String validate(final String value) { return validate(value, 128); }

    /**
     * The text is trimmed, must have 1 to maxLength characters, and may not contain § or ISO
     * control characters.
     */
    static String validate(final String value, final int maxLength) {
        final String text = value.trim();
        if (text.isEmpty() || text.length() > maxLength)
            throw new IllegalArgumentException("Enter between 1 and " + maxLength + " characters.");
        for (int i = 0; i < text.length(); i++) if (Character.isISOControl(text.charAt(i)) || text.charAt(i) == '§')
            throw new IllegalArgumentException("Formatting and control characters are not allowed.");
        return text;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void chat(final AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        final Pending request = pending.get(player.getUniqueId());
        if (request == null) return;
        // The message is cancelled before any check, so a reply is never broadcast, even when it
        // is then ignored.
        event.setCancelled(true);
        if (!request.submitted.compareAndSet(false, true)) return;
        final String reply = event.getMessage();
        // A disabled plugin cannot schedule tasks, so the reply is dropped.
        if (!plugin.isEnabled()) return;
        Bukkit.getScheduler().runTask(plugin, new Runnable() { @Override public void run() {
            // The conditional remove makes the reply single-use and ignores it if the request was
            // replaced, cancelled or timed out meanwhile.
            if (!pending.remove(player.getUniqueId(), request) || !player.isOnline()) return;
            try {
                // The expiry is checked again because the timer may not have run yet.
                if (System.currentTimeMillis() > request.expires)
                    throw new IllegalArgumentException("This input has expired. Open the menu again.");
                if (reply.trim().equalsIgnoreCase("cancel")) {
                    plugin.tell(player, plugin.texts.format(player, "input.cancelled", "&eInput cancelled.")); return;
                }
                // Validation errors and handler exceptions both reach plugin.failure.
                request.handler.accept(validate(reply, request.maxLength));
            } catch (final Exception error) { plugin.failure(player, error); }
        }});
    }

    /**
     * Runs for every command that is not cancelled, dropping any pending input.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void command(final PlayerCommandPreprocessEvent event) { cancel(event.getPlayer().getUniqueId()); }

    @EventHandler public void quit(final PlayerQuitEvent event) { cancel(event.getPlayer().getUniqueId()); }
}
