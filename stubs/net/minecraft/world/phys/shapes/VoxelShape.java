// Stand-in for Minecraft's VoxelShape, which cannot be had here: a union of boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.List;

public final class VoxelShape {
    final List<double[]> boxes;

    VoxelShape(List<double[]> boxes) { this.boxes = List.copyOf(boxes); }

    /** True when one of the boxes is the whole block. */
    public boolean isFullBlock() {
        return boxes.stream().anyMatch(b -> b[0] <= 0 && b[1] <= 0 && b[2] <= 0 && b[3] >= 1 && b[4] >= 1 && b[5] >= 1);
    }
    public VoxelShape optimize() { return this; }
}
