/*
 * Works on a detached copy of the 36 main inventory slots of a player, so items can be counted and
 * changed before anything touches the live inventory. `snapshot` clones the slots into an array.
 * `count` and `capacity` measure matching items and free room in it. `change` builds a new array
 * with items added or removed, or throws. `apply` writes an array back to the player, and
 * `evidence` serializes a before/after pair. In the usual order a snapshot is changed on the copy
 * and only then applied, so a failed `change` leaves the player untouched.
 */
package fr.obrolor.universalshop;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Inventories {
    private Inventories() {}

    /**
     * Each stack is cloned, so later edits to the returned array cannot alter the live inventory;
     * slots above 35, such as armor, are not read.
     */
    public static ItemStack[] snapshot(Player player) {
        ItemStack[] items = new ItemStack[36];
        for (int i = 0; i < 36; i++) {
            ItemStack item = player.getInventory().getItem(i);
            items[i] = item == null ? null : item.clone();
        }
        return items;
    }

    /**
     * Reads exactly indices 0 to 35, so a shorter array throws before every slot is written;
     * `updateInventory` then resends the contents to the client.
     */
    public static void apply(Player player, ItemStack[] items) {
        for (int i = 0; i < 36; i++) {
            player.getInventory().setItem(i, items[i]);
        }
        player.updateInventory();
    }

    /**
     * `isSimilar` ignores amount, so stacks of 10 and 64 of the same item give 74.
     */
    public static int count(ItemStack[] contents, ItemStack sample) {
        int count = 0;
        for (ItemStack item : contents) {
            if (item != null && item.isSimilar(sample)) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Room is measured with the sample's max stack size: with a max of 64, one empty slot plus a
     * similar stack of 50 gives 64 + 14 = 78.
     */
    public static int capacity(ItemStack[] contents, ItemStack sample) {
        int room = 0;
        for (ItemStack item : contents) {
            if (item == null || item.getType() == Material.AIR) {
                room += sample.getMaxStackSize();
            } else if (item.isSimilar(sample)) {
                room += Math.max(0, sample.getMaxStackSize() - item.getAmount());
            }
        }
        return room;
    }

    /**
     * Works on clones, so `before` stays unchanged. With a negative delta it removes from the
     * lowest slots upward; with a positive one it first tops up similar stacks, then fills empty
     * slots. Example: delta 100, max 64, 40 in slot 0 and empty slots 3 and 5: pass 0 adds 24 (76
     * left), pass 1 puts 64 in slot 3 and 12 in slot 5. A zero delta returns a plain copy.
     */
    public static ItemStack[] change(ItemStack[] before, ItemStack sample, int delta) {
        ItemStack[] result = new ItemStack[before.length];
        for (int i = 0; i < before.length; i++) {
            result[i] = before[i] == null ? null : before[i].clone();
        }
        int left = Math.abs(delta);
        if (delta < 0) {
            for (int i = 0; i < result.length && left > 0; i++) {
                if (result[i] == null || !result[i].isSimilar(sample)) {
                    continue;
                }
                int take = Math.min(left, result[i].getAmount());
                left -= take;
                // A fully consumed stack becomes null rather than a stack of amount zero.
                if (take == result[i].getAmount()) {
                    result[i] = null;
                } else {
                    result[i].setAmount(result[i].getAmount() - take);
                }
            }
        } else {
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < result.length && left > 0; i++) {
                    ItemStack item = result[i];
                    if (pass == 0 && item != null && item.isSimilar(sample)) {
                        int take = Math.min(left, Math.max(0, sample.getMaxStackSize() - item.getAmount()));
                        item.setAmount(item.getAmount() + take);
                        left -= take;
                    } else if (pass == 1 && (item == null || item.getType() == Material.AIR)) {
                        int take = Math.min(left, sample.getMaxStackSize());
                        result[i] = sample.clone();
                        result[i].setAmount(take);
                        left -= take;
                    }
                }
            }
        }
        // Any remainder means the request could not be met; since only the copy was edited,
        // throwing discards it without side effects.
        if (left > 0) {
            throw new IllegalArgumentException(delta < 0
                    ? "You do not have enough matching items."
                    : "Your inventory does not have enough space.");
        }
        return result;
    }

    /**
     * Records the player's UUID and both slot arrays as YAML lists, null slots included, for later
     * inspection of a trade.
     */
    public static String evidence(Player player, ItemStack[] before, ItemStack[] after) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("player", player.getUniqueId().toString());
        yaml.set("before", Arrays.asList(before));
        yaml.set("after", Arrays.asList(after));
        return SafeYaml.write(yaml);
    }
}
