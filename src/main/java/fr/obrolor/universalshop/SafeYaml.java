/*
 * Turns a Bukkit YAML configuration into text while keeping strings the emitter cannot write
 * directly. A Walker first walks the whole value tree, rejecting unsupported types, cycles and
 * deep nesting, and records every string it meets. If no string is unsafe, the normal output is
 * returned. Otherwise a random token prefix found in no string is chosen. The tree is then rebuilt
 * with unsafe strings swapped for numbered tokens and saved through a fresh YamlConfiguration that
 * carries the source's header and indent options, and each token is spliced back as an escaped
 * quoted scalar. prefix must run between inspect and convert, since convert builds tokens from it.
 */
package fr.obrolor.universalshop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

// Writes strings unsupported by SnakeYAML (control characters, surrogates,
// noncharacters) through token substitution, then replaces each token with
// an escaped double-quoted scalar.
public final class SafeYaml {
    private SafeYaml() {
    }

    public static String write(FileConfiguration configuration) {
        // Only YamlConfiguration instances are accepted; any other FileConfiguration subtype is
        // rejected with an exception.
        if (!(configuration instanceof YamlConfiguration)) {
            throw new IllegalArgumentException("Expected a YAML configuration.");
        }
        return write((YamlConfiguration) configuration);
    }

    public static String write(YamlConfiguration source) {
        Walker walker = new Walker();
        walker.inspect(source, 0);
        // When every string is safe, the source's own saveToString output is returned unchanged
        // and no tokens are created.
        if (!walker.escape) {
            return source.saveToString();
        }
        // prefix needs the strings collected by inspect, and convert needs the prefix, so this
        // order is required.
        walker.prefix();
        YamlConfiguration driver = new YamlConfiguration();
        driver.options().header(source.options().header());
        driver.options().copyHeader(source.options().copyHeader());
        driver.options().indent(source.options().indent());
        @SuppressWarnings("unchecked")
        Map<Object, Object> converted = (Map<Object, Object>) walker.convert(source, 0);
        for (Map.Entry<Object, Object> entry : converted.entrySet()) {
            driver.set((String) entry.getKey(), entry.getValue());
        }
        String raw = driver.saveToString();
        // Matches the quoted prefix followed by the token's index and _END, the exact form convert
        // produces, such as the prefix followed by 3_END for the fourth unsafe value.
        Matcher matcher = Pattern.compile(Pattern.quote(walker.tokenPrefix) + "[0-9]+_END").matcher(raw);
        StringBuffer result = new StringBuffer(raw.length());
        Set<String> used = new HashSet<String>();
        while (matcher.find()) {
            String token = matcher.group();
            String original = walker.tokens.get(token);
            // A match that convert never issued means the text is not what was tokenized, so the
            // write is refused rather than left with a stray token.
            if (original == null) {
                throw new IllegalArgumentException("Unrecognized Unicode YAML token.");
            }
            used.add(token);
            // quoteReplacement is needed because the escaped scalar contains backslashes, which
            // appendReplacement would otherwise read as group references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(quote(original)));
        }
        matcher.appendTail(result);
        // Every substituted value must have been found in the output.
        if (used.size() != walker.tokens.size()) {
            throw new IllegalArgumentException("A Unicode YAML value could not be represented safely.");
        }
        return result.toString();
    }

    private static String quote(String value) {
        StringBuilder output = new StringBuilder("\"");
        int cursor = 0;
        while (cursor < value.length()) {
            int character = value.codePointAt(cursor);
            cursor += Character.charCount(character);
            if (character == '"' || character == '\\') {
                output.append('\\').append((char) character);
            } else if (character < 32 || character > 126) {
                if (character <= 0xffff) {
                    output.append(String.format(Locale.ROOT, "\\u%04x", character));
                } else {
                    output.append(String.format(Locale.ROOT, "\\U%08x", character));
                }
            } else {
                output.append((char) character);
            }
        }
        return output.append('"').toString();
    }

    /**
     * Checks each UTF-16 char rather than each code point, so any surrogate counts as unsafe,
     * including a valid pair for an emoji. Also unsafe are C0 controls other than tab, LF and CR,
     * the range 0x7f to 0x9f, and U+FFFE and U+FFFF. For example, "a" followed by U+0085 is unsafe
     * through the second range.
     */
    private static boolean unsafe(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isSurrogate(character)
                || character < 0x20 && character != '\t' && character != '\n' && character != '\r'
                || character >= 0x7f && character < 0xa0
                || character == 0xfffe || character == 0xffff) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the state shared by both passes: strings collects every String seen, active holds the
     * objects on the current recursion path by identity, serialized caches each serializable's map
     * so both passes see the same content, and tokens maps each token to its original value in
     * issue order.
     */
    private static final class Walker {
        private final List<String> strings = new ArrayList<String>();
        private final IdentityHashMap<Object, Boolean> active = new IdentityHashMap<Object, Boolean>();
        private final IdentityHashMap<ConfigurationSerializable, Map<String, Object>> serialized = new IdentityHashMap<ConfigurationSerializable, Map<String, Object>>();
        private final Map<String, String> tokens = new LinkedHashMap<String, String>();
        private String tokenPrefix;
        private boolean escape;

        /**
         * Repeats until the random prefix occurs in none of the collected strings, so no real
         * value can be taken for a token during the splice in write.
         */
        void prefix() {
            boolean collision;
            do {
                tokenPrefix = "USHOP_YAML_" + UUID.randomUUID().toString().replace("-", "") + "_";
                collision = false;
                for (String value : strings) {
                    if (value.contains(tokenPrefix)) {
                        collision = true;
                        break;
                    }
                }
            } while (collision);
        }

        /**
         * Produces the map Bukkit reads back as an object: the registered alias under the "==" key
         * first, then the serialize() fields. The cache keyed by identity means serialize() runs
         * at most once per object across inspect and convert. A class without a registered alias
         * is rejected.
         */
        private Map<String, Object> serialized(ConfigurationSerializable value) {
            Map<String, Object> content = serialized.get(value);
            if (content == null) {
                String alias = ConfigurationSerialization.getAlias(value.getClass());
                if (alias == null || ConfigurationSerialization.getClassByAlias(alias) == null) {
                    throw new IllegalArgumentException("Unregistered YAML serialization alias: " + alias);
                }
                content = new LinkedHashMap<String, Object>();
                content.put("==", alias);
                content.putAll(value.serialize());
                serialized.put(value, content);
            }
            return content;
        }

        private void enter(Object value, int depth) {
            // A non-null result from put means the object is already on the current path, which is
            // a cycle; callers remove the object once its children are done, so an object shared
            // by two branches without a cycle still passes. Depth above 128 is refused as well.
            if (depth > 128 || active.put(value, Boolean.TRUE) != null) {
                throw new IllegalArgumentException("YAML value graph is cyclic or too deeply nested.");
            }
        }

        /**
         * Validating pass: null is skipped, map keys are checked as well as values, and containers
         * recurse with depth plus one. Only convert later changes anything.
         */
        void inspect(Object value, int depth) {
            if (value == null) {
                return;
            }
            if (value instanceof String) {
                strings.add((String) value);
                escape |= unsafe((String) value);
            } else if (value instanceof ConfigurationSection) {
                enter(value, depth);
                inspect(((ConfigurationSection) value).getValues(false), depth + 1);
                active.remove(value);
            } else if (value instanceof ConfigurationSerializable) {
                enter(value, depth);
                inspect(serialized((ConfigurationSerializable) value), depth + 1);
                active.remove(value);
            } else if (value instanceof Map) {
                enter(value, depth);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    inspect(entry.getKey(), depth + 1);
                    inspect(entry.getValue(), depth + 1);
                }
                active.remove(value);
            } else if (value instanceof Iterable) {
                enter(value, depth);
                for (Object entry : (Iterable<?>) value) {
                    inspect(entry, depth + 1);
                }
                active.remove(value);
            } else if (value instanceof Object[]) {
                enter(value, depth);
                for (Object entry : (Object[]) value) {
                    inspect(entry, depth + 1);
                }
                active.remove(value);
            } else if (!(value instanceof Number || value instanceof Boolean || value instanceof Character
                || value instanceof Date || value instanceof Enum || value instanceof byte[]
                || value instanceof int[] || value instanceof long[] || value instanceof short[]
                || value instanceof float[] || value instanceof double[] || value instanceof boolean[]
                || value instanceof char[])) {
                throw new IllegalArgumentException("Unsupported YAML value type: " + value.getClass().getName());
            }
        }

        /**
         * Rebuilds the tree inspect already checked, so it does no cycle or depth check of its
         * own. Each unsafe occurrence gets a fresh token numbered by the current tokens size, so
         * the first is the prefix plus 0_END, the next the prefix plus 1_END, even when two
         * strings are equal.
         */
        Object convert(Object value, int depth) {
            if (value instanceof String && unsafe((String) value)) {
                String token = tokenPrefix + tokens.size() + "_END";
                tokens.put(token, (String) value);
                return token;
            }
            // Sections and serializables are flattened to plain maps; a serializable's map keeps
            // its "==" alias entry so the emitted YAML can be read back as that object.
            if (value instanceof ConfigurationSection) {
                return convert(((ConfigurationSection) value).getValues(false), depth + 1);
            }
            if (value instanceof ConfigurationSerializable) {
                return convert(serialized((ConfigurationSerializable) value), depth + 1);
            }
            if (value instanceof Map) {
                Map<Object, Object> result = new LinkedHashMap<Object, Object>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    result.put(convert(entry.getKey(), depth + 1), convert(entry.getValue(), depth + 1));
                }
                return result;
            }
            // Sets are checked before the Iterable case so they stay sets, in their iteration
            // order; every other Iterable and each Object[] becomes a list.
            if (value instanceof Set) {
                Set<Object> result = new LinkedHashSet<Object>();
                for (Object entry : (Set<?>) value) {
                    result.add(convert(entry, depth + 1));
                }
                return result;
            }
            if (value instanceof Iterable) {
                List<Object> result = new ArrayList<Object>();
                for (Object entry : (Iterable<?>) value) {
                    result.add(convert(entry, depth + 1));
                }
                return result;
            }
            if (value instanceof Object[]) {
                List<Object> result = new ArrayList<Object>();
                for (Object entry : (Object[]) value) {
                    result.add(convert(entry, depth + 1));
                }
                return result;
            }
            // Scalars, null and primitive arrays come back unchanged.
            return value;
        }
    }
}
