// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfiguration (called members only), on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Dumps and parses YAML through SnakeYAML. saveToString writes the values in block style below a
 * "#" header. loadFromString replaces the values with parsed ones and turns maps holding "==" into
 * objects.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    public YamlConfigurationOptions options() { return options; }

    // Sections and serializables are dumped as plain maps; serializables get "==: <alias>" first.
    private static final class Out extends Representer {
        Out(DumperOptions o) {
            super(o);
            multiRepresenters.put(ConfigurationSection.class, d -> representMapping(Tag.MAP, ((ConfigurationSection) d).getValues(false), DumperOptions.FlowStyle.AUTO));
            multiRepresenters.put(ConfigurationSerializable.class, d -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("==", ConfigurationSerialization.getAlias(((ConfigurationSerializable) d).getClass()));
                m.putAll(((ConfigurationSerializable) d).serialize());
                return representMapping(Tag.MAP, m, DumperOptions.FlowStyle.AUTO);
            });
        }
    }

    // Unlimited width and no line splitting keep long plain scalars (SafeYaml's tokens) on one line.
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setIndent(options.indent());
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setAllowUnicode(true);
        o.setWidth(Integer.MAX_VALUE);
        o.setSplitLines(false);
        o.setDereferenceAliases(true);
        o.setNonPrintableStyle(DumperOptions.NonPrintableStyle.ESCAPE);
        String dump = new Yaml(new Out(o), o).dump(getValues(false));
        if (dump.equals("{}\n")) dump = "";
        String header = options.header();
        if (options.copyHeader() && getDefaults() instanceof FileConfiguration f && f.options().header() != null) header = f.options().header();
        if (header == null || header.isEmpty()) return dump;
        StringBuilder b = new StringBuilder();
        for (String line : header.split("\n", -1)) b.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return b.append('\n').append(dump).toString();
    }

    // Parses and deserializes everything before clearing, so a failed load leaves the values in place.
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions lo = new LoaderOptions();
        lo.setCodePointLimit(Integer.MAX_VALUE);
        lo.setNestingDepthLimit(1000);
        lo.setMaxAliasesForCollections(Integer.MAX_VALUE);
        Object data;
        try {
            data = resolve(new Yaml(new SafeConstructor(lo)).load(contents));
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(String.valueOf(e.getMessage()), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (data != null) for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
            if (e.getValue() instanceof Map<?, ?> m) createSection(String.valueOf(e.getKey()), m);
            else set(String.valueOf(e.getKey()), e.getValue());
        }
        List<String> header = new ArrayList<>();
        for (String line : contents.split("\n")) {
            if (!line.startsWith("#")) break;
            line = line.endsWith("\r") ? line.substring(1, line.length() - 1) : line.substring(1);
            header.add(line.startsWith(" ") ? line.substring(1) : line);
        }
        if (!header.isEmpty()) options.header(String.join("\n", header));
    }

    // Any map carrying "==" becomes its object, bottom-up and at any depth (lists, maps, nested).
    @SuppressWarnings("unchecked")
    private static Object resolve(Object o) {
        if (o instanceof List) ((List<Object>) o).replaceAll(YamlConfiguration::resolve);
        if (!(o instanceof Map)) return o;
        Map<Object, Object> m = (Map<Object, Object>) o;
        m.replaceAll((k, v) -> resolve(v));
        return m.containsKey("==") ? ConfigurationSerialization.deserializeObject((Map<String, ?>) (Map<?, ?>) m) : m;
    }

    // Like Bukkit: errors are reported and an empty configuration is returned (a missing file is not an error here).
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        // Load errors are printed to standard error, whereas Bukkit logs them as SEVERE through
        // its server logger.
        try { if (file.exists()) c.load(file); }
        catch (IOException | InvalidConfigurationException e) { System.err.println("[SEVERE] Cannot load " + file + ": " + e.getMessage()); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { StringWriter w = new StringWriter(); reader.transferTo(w); c.loadFromString(w.toString()); }
        catch (IOException | InvalidConfigurationException e) { System.err.println("[SEVERE] Cannot load configuration from stream: " + e.getMessage()); }
        return c;
    }
}
