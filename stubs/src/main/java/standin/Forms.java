// Stand-in for the Bedrock side of Geyser/Floodgate: Cumulus form objects, printed when sent and answered by `form` lines.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.response.SimpleFormResponse;

public final class Forms {
    private static final String USAGE = "Usage: form <name> <button> | form <name> input <text> | form <name> close";
    private static final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Draft<?, ?, ?>> open = new ConcurrentHashMap<>(); // last form sent, until answered

    public static void init() { Console.register("form", Forms::answer); }
    public static void bedrock(UUID id, boolean on) {
        if (on) bedrock.add(id); else { bedrock.remove(id); open.remove(id); }
    }
    public static boolean isBedrock(UUID id) { return bedrock.contains(id); }

    public static boolean send(UUID id, Form form) {
        Player player = Bukkit.getPlayer(id);
        if (player == null || !bedrock.contains(id) || !(form instanceof Draft<?, ?, ?> draft)) return false;
        open.put(id, draft);
        String to = "[" + player.getName() + "] ";
        Console.print(to + "FORM " + shown(draft.title));
        if (!draft.content.isEmpty()) for (String line : draft.content.split("\n")) Console.print(to + "  " + shown(line));
        for (String part : draft.parts) Console.print(to + "  " + shown(part));
        return true;
    }
    private static String shown(String text) { return text.replace('§', '&').replace("\n", " | "); }

    private static void answer(String[] words) {
        Player player = words.length < 2 ? null : Bukkit.getPlayerExact(words[0]);
        Draft<?, ?, ?> form = player == null ? null : open.get(player.getUniqueId());
        if (form == null) { Console.print(words.length < 2 ? USAGE : "No open form for " + words[0] + "."); return; }
        Runnable reply;
        if (words[1].equals("close")) reply = form.invalid;
        else if (words[1].equals("input") && form instanceof Custom custom) {
            String text = String.join(" ", Arrays.asList(words).subList(2, words.length));
            // Only the first input gets the typed text; any later input answers with its default
            // text and an index past the inputs gives null, whereas a Bedrock client sends a value
            // for every input.
            reply = () -> custom.valid.accept(i -> i == 0 ? text : i < custom.defaults.size() ? custom.defaults.get(i) : null);
        } else if (form instanceof Simple simple && words[1].matches("-?\\d{1,9}")) {
            int button = Integer.parseInt(words[1]);
            reply = button >= 0 && button < simple.parts.size() ? () -> simple.valid.accept(() -> button) : simple.invalid;
        } else { Console.print(USAGE); return; }
        open.remove(player.getUniqueId(), form);
        // Geyser calls form handlers from its network thread, not the server thread.
        Thread client = new Thread(reply, "Bedrock client " + player.getName());
        client.start();
        try { client.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // One object is both the builder and the built form; parts are the printed button/input lines.
    abstract static class Draft<B extends FormBuilder<B, F, R>, F extends Form, R> implements FormBuilder<B, F, R>, Form {
        String title = "", content = "";
        final List<String> parts = new ArrayList<>();
        Consumer<R> valid = response -> {};
        Runnable invalid = () -> {};
        @SuppressWarnings("unchecked") B self() { return (B) this; }
        public B title(String text) { title = text; return self(); }
        public B validResultHandler(Consumer<R> handler) { valid = handler; return self(); }
        public B closedOrInvalidResultHandler(Runnable handler) { invalid = handler; return self(); }
        /**
         * Returns this same object, so builder calls made after build() still change a form
         * already built or sent; Cumulus builds a separate form object.
         */
        @SuppressWarnings("unchecked") public F build() { return (F) this; }
    }
    public static final class Simple extends Draft<SimpleForm.Builder, SimpleForm, SimpleFormResponse> implements SimpleForm.Builder, SimpleForm {
        public SimpleForm.Builder content(String text) { content = text; return this; }
        public SimpleForm.Builder button(String text) { parts.add("[" + parts.size() + "] " + text); return this; }
    }
    public static final class Custom extends Draft<CustomForm.Builder, CustomForm, CustomFormResponse> implements CustomForm.Builder, CustomForm {
        final List<String> defaults = new ArrayList<>();
        public CustomForm.Builder input(String label, String placeholder, String defaultText) {
            parts.add("input: " + label + " (" + placeholder + ")"); defaults.add(defaultText); return this;
        }
    }
}
