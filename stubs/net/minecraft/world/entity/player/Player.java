// Stand-in for Minecraft's Player, which cannot be had here.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu() {};

    protected Player(Level level, GameProfile profile) { super(level, profile.getId()); this.profile = profile; }

    public GameProfile getGameProfile() { return profile; }
    public Inventory getInventory() { return inventory; }
    public ItemStack getMainHandItem() { return inventory.getSelected(); }
    public abstract boolean isCreative();
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return !isSpectator(); }

    /** Drops the stack beside the player: the level keeps it. */
    public void drop(ItemStack stack, boolean includeThrowerName) {
        if (!stack.isEmpty()) level.dropped.add(stack.copy());
        stack.setCount(0);
    }

    /** On the action bar when overlay is true, else in chat. */
    public abstract void displayClientMessage(Component message, boolean overlay);
}
