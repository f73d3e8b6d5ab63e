// Stand-in for Minecraft's Entity, which cannot be had here: a UUID, a level, a position and a yaw.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity {
    private final UUID uuid;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    protected Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;

    protected Entity(Level level, UUID uuid) { this.level = level; this.uuid = uuid; }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }
    /** Yaw in degrees: 0 looks south, 90 west, 180 north, 270 east. */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    /**
     * Always true here, while Minecraft's entities report false once removed, and living ones
     * report false at zero health.
     */
    public boolean isAlive() { return true; }
    public boolean isSpectator() { return false; }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, AttachmentType::defaultValue);
    }
    public <T> void setData(AttachmentType<T> type, T value) { attachments.put(type, value); }
}
