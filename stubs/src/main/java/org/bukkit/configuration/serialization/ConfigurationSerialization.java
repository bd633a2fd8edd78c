// Stand-in for the Bukkit API type org.bukkit.configuration.serialization.ConfigurationSerialization (called members only).
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import org.bukkit.inventory.ItemStack;
import standin.ItemMetaData;

// Registered classes provide a static deserialize(Map). Unregistered classes get their class name as
// alias, which does not resolve back (as in Bukkit, they cannot be loaded).
public class ConfigurationSerialization {
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = Map.of("ItemStack", ItemStack.class, "ItemMeta", ItemMetaData.class);

    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : ALIASES.entrySet()) if (e.getValue() == type) return e.getKey();
        return type.getName();
    }
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) { return ALIASES.get(alias); }
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Class<? extends ConfigurationSerializable> type = getClassByAlias(String.valueOf(args.get("==")));
        if (type == null) throw new IllegalArgumentException("Unknown serialization alias: " + args.get("=="));
        try {
            return type.cast(type.getMethod("deserialize", Map.class).invoke(null, args));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
