// Stand-in for Minecraft's AbstractContainerMenu, which cannot be had here. There is no client to sync slots to.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public void broadcastChanges() {}
}
