// Stand-in for the Bukkit API type org.bukkit.configuration.MemoryConfiguration (called members only).
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;
    public Configuration getDefaults() { return defaults; }
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }
}
