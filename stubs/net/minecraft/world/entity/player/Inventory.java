// Stand-in for Minecraft's player Inventory, which cannot be had here: 36 main slots (0 to 8 the hotbar).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public int selected;

    public ItemStack getItem(int slot) { return items.get(slot); }
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    public ItemStack getSelected() { return items.get(selected); }
    public void setChanged() {}

    /** Tops up equal stacks, then fills empty slots; the stack keeps what did not fit. True when all fitted. */
    public boolean add(ItemStack stack) {
        for (ItemStack held : items) {
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack)) continue;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - held.getCount());
            held.grow(moved);
            stack.shrink(moved);
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            ItemStack placed = stack.copy();
            placed.setCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
            items.set(slot, placed);
            stack.shrink(placed.getCount());
        }
        return stack.isEmpty();
    }
}
