// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory implements Iterable<ItemStack> {
    protected final ItemStack[] contents;
    private final InventoryHolder holder;
    private final String title;

    /**
     * Accepts any size, unlike Paper's createInventory, which wants a multiple of 9 from 9 to 54.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return contents.length; }
    /** The title it was created with (shown by the view). */
    public String getTitle() { return title; }

    public ItemStack getItem(int index) { return contents[index]; }
    public void setItem(int index, ItemStack item) {
        // Keeps the given stack itself, so later changes to it show in the slot; Paper stores a
        // copy.
        contents[index] = item == null || item.getType().isAir() ? null : item;
    }
    public ItemStack[] getContents() { return contents.clone(); }
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < contents.length; i++) setItem(i, i < items.length ? items[i] : null);
    }
    public ItemStack[] getStorageContents() { return getContents(); }
    public void setStorageContents(ItemStack[] items) { setContents(items); }
    protected int storageSize() { return contents.length; }

    /** Merges into similar stacks, then fills empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n].clone();
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack s = contents[i];
                if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                    int move = Math.min(remaining, max - s.getAmount());
                    s.setAmount(s.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (contents[i] == null) {
                    ItemStack s = item.clone();
                    s.setAmount(Math.min(remaining, max));
                    contents[i] = s;
                    remaining -= s.getAmount();
                }
            }
            if (remaining > 0) {
                item.setAmount(remaining);
                left.put(n, item);
            }
        }
        return left;
    }
    public boolean contains(Material material, int amount) {
        int total = 0;
        for (ItemStack s : contents) if (s != null && s.getType() == material) total += s.getAmount();
        return total >= amount;
    }
    public void clear() { java.util.Arrays.fill(contents, null); }
    @Override
    public java.util.Iterator<ItemStack> iterator() { return java.util.Arrays.asList(getContents()).iterator(); }
}
