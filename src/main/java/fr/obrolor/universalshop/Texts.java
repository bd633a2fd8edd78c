/*
 * Loads English and French text packs and each player's language choice, and serves localized
 * messages and phrase translations to command senders. reload builds both packs, each an editable
 * file in the data folder layered over the bundled resource, plus their phrase rules into
 * temporary maps, then swaps them in together with the preferences file. An exception while
 * reading files therefore leaves the previous maps in place. locale picks a language per sender,
 * format looks up keys in that language's pack and fills placeholders, and translate rewrites free
 * text using the first phrase rule that matches.
 */
package fr.obrolor.universalshop;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class Texts {
    private final UniversalShop plugin;
    private final Map<String, YamlConfiguration> packs = new HashMap<>();
    private final Map<String, List<Phrase>> phrases = new HashMap<>();
    private YamlConfiguration preferences;

    /**
     * A phrase rule whose source contains {name} placeholders. It is compiled into an anchored
     * regex in which the literal text is quoted and each placeholder becomes a lazy capture group,
     * with the names kept in the same order as the groups.
     */
    private static final class Phrase {
        final Pattern pattern;
        final String translated;
        final List<String> names = new ArrayList<>();

        Phrase(String source, String translated) {
            this.translated = translated;
            StringBuilder expression = new StringBuilder("^");
            Matcher tokens = Pattern.compile("\\{([^}]+)\\}").matcher(source);
            int start = 0;
            while (tokens.find()) {
                // For the source "Buy {item} for {price}", the pattern becomes the quoted "Buy ",
                // a group, the quoted " for ", a group, then the quoted empty tail and $.
                expression.append(Pattern.quote(source.substring(start, tokens.start()))).append("(.*?)");
                names.add(tokens.group(1));
                start = tokens.end();
            }
            this.pattern = Pattern.compile(expression.append(Pattern.quote(source.substring(start))).append('$').toString());
        }

        /**
         * Returns null unless the whole value matches. With the target "Acheter {item} pour
         * {price}", the input "Buy dirt for 5" yields "Acheter dirt pour 5".
         */
        String apply(String value) {
            Matcher match = pattern.matcher(value);
            if (!match.matches()) {
                return null;
            }
            String result = translated;
            for (int i = 0; i < names.size(); i++) {
                // Group i + 1 holds the text for names[i], because groups were appended in the
                // same order as the names.
                result = result.replace("{" + names.get(i) + "}", match.group(i + 1));
            }
            return result;
        }
    }

    Texts(UniversalShop plugin) throws Exception {
        this.plugin = plugin;
        reload();
    }

    public void reload() throws Exception {
        Map<String, YamlConfiguration> nextPacks = new HashMap<>();
        Map<String, List<Phrase>> nextPhrases = new HashMap<>();
        for (String language : Arrays.asList("en", "fr")) {
            String resource = "languages/" + language + ".yml";
            YamlConfiguration defaults;
            // The bundled resource must exist, because it supplies the defaults for every key the
            // user file lacks.
            try (InputStream input = plugin.getResource(resource)) {
                if (input == null) {
                    throw new IllegalStateException("Missing language resource: " + resource);
                }
                defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
            }
            File file = new File(plugin.getDataFolder(), resource);
            // Copies the bundled file on first run so it can be edited, and leaves an existing
            // file untouched.
            if (!file.exists()) {
                plugin.saveResource(resource, false);
            }
            YamlConfiguration pack = new YamlConfiguration();
            pack.load(file);
            pack.setDefaults(defaults);
            nextPacks.put(language, pack);
            List<Phrase> rules = new ArrayList<>();
            // Rules without a string source and target are skipped. List order is kept, so earlier
            // rules take priority in translate.
            for (Map<?, ?> rule : pack.getMapList("phrases")) {
                Object source = rule.get("source");
                Object target = rule.get("target");
                if (source instanceof String && target instanceof String) {
                    rules.add(new Phrase((String) source, (String) target));
                }
            }
            nextPhrases.put(language, rules);
        }
        YamlConfiguration nextPreferences = new YamlConfiguration();
        File file = new File(plugin.getDataFolder(), "player-languages.yml");
        if (file.exists()) {
            nextPreferences.load(file);
        }
        // State is replaced only after both packs and the preferences have loaded.
        packs.clear();
        packs.putAll(nextPacks);
        phrases.clear();
        phrases.putAll(nextPhrases);
        preferences = nextPreferences;
        // Fails the reload if the configured language is not supported
        language(plugin.getConfig().getString("language", "en"));
    }

    /**
     * Normalizes a language tag to its base code, so "FR_ca" becomes "fr-ca" and then "fr". Any
     * base other than en or fr throws.
     */
    public static String language(String value) {
        String result = value.toLowerCase(java.util.Locale.ROOT).replace('_', '-').split("-")[0];
        if (!result.equals("en") && !result.equals("fr")) {
            throw new IllegalArgumentException("Language must be en or fr.");
        }
        return result;
    }

    public String locale(CommandSender sender) {
        String configured = language(plugin.getConfig().getString("language", "en"));
        if (sender instanceof Player && plugin.getConfig().getBoolean("player-language", true)) {
            // Preferences are keyed by UUID string, and an empty value means the configured
            // language applies. A stored value that is not en or fr makes this throw.
            String preferred = preferences.getString(((Player) sender).getUniqueId().toString(), "");
            return preferred.isEmpty() ? configured : language(preferred);
        }
        return configured;
    }

    /**
     * Works on a copy rebuilt from the serialized preferences, so the in-memory map changes only
     * after the file write succeeds. Passing "auto" in any case removes the entry, which reverts
     * the player to the configured language.
     */
    public void setLocale(UUID player, String value) throws Exception {
        YamlConfiguration next = new YamlConfiguration();
        next.loadFromString(SafeYaml.write(preferences));
        next.set(player.toString(), value.equalsIgnoreCase("auto") ? null : language(value));
        AtomicFiles.write(plugin.getDataFolder().toPath().resolve("player-languages.yml"), SafeYaml.write(next));
        preferences = next;
    }

    /**
     * Without a sender, locale falls back to the configured server language.
     */
    public String format(String key, String fallback, String... replacements) {
        return format(null, key, fallback, replacements);
    }

    public String format(CommandSender sender, String key, String fallback, String... replacements) {
        // locale only ever returns "en" or "fr", and reload always loads both packs. getString
        // without a default consults the bundled pack for a key the file lacks.
        String value = packs.get(locale(sender)).getString(key);
        return replace(value == null ? fallback : value, replacements);
    }

    /**
     * Arguments alternate placeholder and value, so replace("{n} items", "n", "3") gives "3
     * items". An odd count throws.
     */
    public static String replace(String value, String... replacements) {
        if (replacements.length % 2 != 0) {
            throw new IllegalArgumentException("Text replacements require key/value pairs.");
        }
        for (int i = 0; i < replacements.length; i += 2) {
            value = value.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        return value;
    }

    public String translate(CommandSender sender, String value) {
        String locale = locale(sender);
        if (locale.equals("en")) {
            return value;
        }
        // Skip leading colour/format codes so they are kept around the translated text
        int colors = 0;
        // For "&aBuy dirt", the prefix becomes "&a" and the rules see only "Buy dirt".
        while (value.length() > colors + 1 && (value.charAt(colors) == '&' || value.charAt(colors) == '\u00A7')
            && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(value.charAt(colors + 1)) >= 0) {
            colors += 2;
        }
        String prefix = value.substring(0, colors);
        String plain = value.substring(colors);
        for (Phrase phrase : phrases.get(locale)) {
            String translated = phrase.apply(plain);
            if (translated != null) {
                return prefix + translated;
            }
        }
        // When no rule matches, the text is returned unchanged, including its colour codes.
        return value;
    }
}
