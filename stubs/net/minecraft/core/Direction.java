// Stand-in for Minecraft's Direction, which cannot be had here.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int stepX, stepY, stepZ, data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX; this.stepY = stepY; this.stepZ = stepZ; this.data2d = data2d;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    /** SOUTH 0, WEST 1, NORTH 2, EAST 3; -1 for the vertical directions. */
    public int get2DDataValue() { return data2d; }
    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public Direction getOpposite() {
        return this == UP ? DOWN : this == DOWN ? UP : BY_2D[(data2d + 2) & 3];
    }

    /** Turns a horizontal direction a quarter clockwise, seen from above. */
    public Direction getClockWise() { return horizontal(1); }
    public Direction getCounterClockWise() { return horizontal(3); }

    private Direction horizontal(int quarters) {
        if (data2d < 0) throw new IllegalStateException("Unable to get a horizontal turn of " + this);
        return BY_2D[(data2d + quarters) & 3];
    }

    /** The horizontal direction an entity with this yaw looks at (yaw 0 looks south). */
    public static Direction fromYRot(double yRot) { return BY_2D[(int) Math.floor(yRot / 90.0 + 0.5) & 3]; }

    public enum Axis {
        X, Y, Z;
        public boolean isVertical() { return this == Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;
        @Override public Iterator<Direction> iterator() { return List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }
}
