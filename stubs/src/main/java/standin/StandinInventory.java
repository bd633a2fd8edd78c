// Stand-in for CraftBukkit's inventories: a chest or crafting grid, and (nested) a player's 36 storage slots.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder; final String title; private final ItemStack[] items;
    StandinInventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.title = title; items = new ItemStack[size]; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public int getSize() { return items.length; }
    // Like the server's mirror stacks: the stored stack is returned, so changing it changes the slot.
    @Override public ItemStack getItem(int index) { return items[index]; }
    // Stores a copy, and empty stacks (AIR, amount 0) as an empty slot.
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone(); }
    @Override public void clear() { java.util.Arrays.fill(items, null); }
    // Inventory.addItem rules: top up similar stacks first, then fill empty slots; returns what did not fit.
    int add(ItemStack sample, int amount) {
        int max = sample.getMaxStackSize();
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < items.length && amount > 0; i++) {
                ItemStack s = items[i];
                if (pass == 0 && s != null && s.isSimilar(sample) && s.getAmount() < max) { int k = Math.min(amount, max - s.getAmount()); s.setAmount(s.getAmount() + k); amount -= k; }
                else if (pass == 1 && s == null) { int k = Math.min(amount, max); items[i] = sample.clone(); items[i].setAmount(k); amount -= k; }
            }
        return amount;
    }

    static final class Storage extends StandinInventory implements PlayerInventory {
        private int held;
        Storage(Player owner) { super(owner, 36, "Inventory"); }
        @Override public int getHeldItemSlot() { return held; }
        @Override public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            held = slot;
        }
    }
}
