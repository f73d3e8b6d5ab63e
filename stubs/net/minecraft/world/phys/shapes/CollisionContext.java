// Stand-in for Minecraft's CollisionContext, which cannot be had here. No collision is computed.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() {}; }
    static CollisionContext of(Entity entity) { return empty(); }
}
