// Stand-in for Minecraft's BundleItem, which cannot be had here.
package net.minecraft.world.item;

public class BundleItem extends Item {
    public BundleItem(Properties properties) { super(properties); }
}
