// Stand-in for the Bukkit API type org.bukkit.configuration.file.FileConfiguration (called members only).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    public abstract FileConfigurationOptions options();
    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
    // Decoded like Bukkit's UTF-8 reader: malformed bytes become U+FFFD instead of failing.
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }
}
