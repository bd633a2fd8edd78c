// Stand-in for the Bukkit API type org.bukkit.permissions.PermissionAttachment (called members only).
package org.bukkit.permissions;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Runnable recalculate;
    // Insertion order matters: entries are applied in this order, later ones override earlier children.
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    // The owner passes its recalculation; the plugin is not needed because attachments never expire here.
    public PermissionAttachment(Plugin plugin, Runnable recalculate) { this.recalculate = recalculate; }
    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }
    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(Locale.ROOT), value); recalculate.run(); }
    public void unsetPermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); recalculate.run(); }
}
