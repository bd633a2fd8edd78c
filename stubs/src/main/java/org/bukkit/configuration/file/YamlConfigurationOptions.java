// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfigurationOptions (called members only).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    private int indent = 2;
    public int indent() { return indent; }
    public YamlConfigurationOptions indent(int value) {
        if (value < 2 || value > 9) throw new IllegalArgumentException("Indent must be between 2 and 9 characters");
        indent = value;
        return this;
    }
}
