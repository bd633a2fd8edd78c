// Stand-in for the Bukkit API type org.bukkit.configuration.file.FileConfigurationOptions (called members only).
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private String header;
    private boolean copyHeader = true;
    public String header() { return header; }
    public FileConfigurationOptions header(String value) { header = value; return this; }
    public boolean copyHeader() { return copyHeader; }
    public FileConfigurationOptions copyHeader(boolean value) { copyHeader = value; return this; }
}
