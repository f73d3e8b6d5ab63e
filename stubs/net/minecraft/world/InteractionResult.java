// Stand-in for Minecraft's InteractionResult, which cannot be had here.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    /** The client shows the arm swing (SUCCESS); the server only consumes the action. */
    public static InteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
}
