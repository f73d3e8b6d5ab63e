/*
 * Defines a stall block that fills a two-wide, two-high grid of four block states sharing one
 * FACING, with the part at the clicked position (part 0) acting as the anchor passed to
 * MarketService. The companion item first saves the four target states. It then lets normal
 * placement call getStateForPlacement to validate every cell and setPlacedBy to fill the other
 * parts and register the market. If setPlacedBy throws PlacementRejected, the item catches it and
 * writes the saved states back. Breaking any part runs onRemove, which clears the sibling parts
 * and the market record; per-thread state keeps these chained removals from re-entering.
 */
package pt.dorlevia.block;

import com.mojang.serialization.MapCodec;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import pt.dorlevia.service.MarketService;

/** One four-block stall. The base part (0) is the anchor used for market data. */
public final class MarketStallBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<MarketStallBlock> CODEC = simpleCodec(MarketStallBlock::new);
    /**
     * Parts 0 to 3 encode the cell: bit 0 is the sideways offset and bit 1 the upward offset, so
     * part 3 is the upper cell to the side.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    /**
     * Precomputed outlines indexed by part and then by the facing's 2D data value, so getShape
     * does no geometry at run time.
     */
    private static final VoxelShape[][] SHAPES = shapes();
    /**
     * Per-thread set of level and anchor pairs whose stall is being torn down; onRemove cascades
     * only when it is first to add a pair, so removals it triggers itself do not repeat the work.
     */
    private static final ThreadLocal<Set<Removal>> REMOVING = ThreadLocal.withInitial(HashSet::new);
    /**
     * Position of the part a creative player is breaking while the base is destroyed on its
     * behalf; onRemove skips it so the player's own break removes it.
     */
    private static final ThreadLocal<BlockPos> CREATIVE_BREAK = new ThreadLocal<>();

    /**
     * Record equality compares level and anchor, which lets the set recognise the same stall
     * across nested calls.
     */
    private record Removal(Level level, BlockPos anchor) {}

    public MarketStallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(PART, 0));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** Returns the position of a part. The base is 0; bit 0 steps sideways, bit 1 steps upwards. */
    public static BlockPos position(BlockPos master, Direction facing, int part) {
        // Vertical facings have no counter-clockwise horizontal neighbour, so they and
        // out-of-range parts are refused rather than giving a wrong position.
        if (part < 0 || part > 3 || facing.getAxis().isVertical()) throw new IllegalArgumentException("Invalid stall part.");
        // For example, facing south the sideways direction is east, so part 3 of a base at (0, 64,
        // 0) sits at (1, 65, 0).
        return master.relative(facing.getCounterClockWise(), part & 1).above(part >> 1);
    }

    /**
     * Inverse of position: steps back against the sideways direction and down by the part's bits,
     * so part 3 at (1, 65, 0) facing south gives (0, 64, 0). It trusts the state's PART and FACING
     * and does not check that a base is there.
     */
    public BlockPos anchor(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        return pos.relative(state.getValue(FACING).getCounterClockWise(), -(part & 1)).below(part >> 1);
    }

    private boolean matches(BlockState state, Direction facing, int part) {
        return state.is(this) && state.getValue(FACING) == facing && state.getValue(PART) == part;
    }

    /**
     * Every one of the four cells must be loaded, inside build height and holding the expected
     * part with the base's facing; an unloaded chunk counts as invalid.
     */
    public boolean validStructure(LevelReader level, BlockPos master, BlockState state) {
        if (!state.is(this)) return false;
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < 4; part++) {
            BlockPos pos = position(master, facing, part);
            if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos) || !matches(level.getBlockState(pos), facing, part)) {
                return false;
            }
        }
        return true;
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos master = context.getClickedPos();
        // The stall faces the player, so its front is opposite to the direction the player looks.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Player player = context.getPlayer();
        // Placement without a player is refused, since the permission checks below need one.
        if (player == null) return null;
        for (int part = 0; part < 4; part++) {
            BlockPos pos = position(master, facing, part);
            BlockState candidate = defaultBlockState().setValue(FACING, facing).setValue(PART, part);
            // Every cell must be loaded, inside the world border and build height, replaceable and
            // usable by this player, and the part's own shape must not be blocked by entities.
            if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced(context) || !level.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())
                    || !level.isUnobstructed(candidate, pos, CollisionContext.of(player))) return null;
            // Only the two bottom parts (0 and 1) need a sturdy floor; the upper parts rest on
            // them.
            if (part < 2) {
                BlockPos floor = pos.below();
                if (level.isOutsideBuildHeight(floor) || !level.hasChunkAt(floor)
                        || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) return null;
            }
        }
        // The market permission check runs only on the server; any failure, including a linkage
        // error from the service, becomes a refusal with an action-bar message instead of a crash.
        if (!level.isClientSide) {
            if (!(player instanceof ServerPlayer serverPlayer)) return null;
            try {
                MarketService.mayPlace(serverPlayer, master);
            } catch (RuntimeException | LinkageError failure) {
                player.displayClientMessage(Component.translatable("gui.dorlevia.stall_unavailable"), true);
                return null;
            }
        }
        // Only the base state is returned; setPlacedBy adds parts 1 to 3.
        return defaultBlockState().setValue(FACING, facing).setValue(PART, 0);
    }

    /**
     * Places the companion parts and registers the market for a placement accepted by
     * {@code getStateForPlacement}. Any failure raises an exception caught by the item-level caller,
     * which restores the original terrain.
     */
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Clients place only the base; the server writes the other parts with client updates.
        if (level.isClientSide) return;
        // The market service needs a server player, so any other placer aborts the whole
        // placement.
        if (!(placer instanceof ServerPlayer player)) {
            throw new PlacementRejected();
        }
        Direction facing = state.getValue(FACING);
        try {
            // The permission is checked again because terrain or market state can change between
            // the placement check and this call.
            MarketService.mayPlace(player, pos);
            // All three remaining cells are checked before any is written, so a refusal here has
            // placed nothing but the base.
            for (int part = 1; part < 4; part++) {
                BlockPos target = position(pos, facing, part);
                if (!level.hasChunkAt(target) || !level.getBlockState(target).canBeReplaced()) {
                    throw new PlacementRejected();
                }
            }
            // Placed without neighbor updates; the final neighbor update below covers the whole stall.
            for (int part = 1; part < 4; part++) {
                if (!level.setBlock(position(pos, facing, part), state.setValue(PART, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
                    throw new PlacementRejected();
                }
            }
            MarketService.placed(player, pos);
        } catch (RuntimeException | LinkageError failure) {
            // Every failure leaves as PlacementRejected, wrapping the original cause, because
            // StallItem.place catches only that type.
            throw failure instanceof PlacementRejected rejected ? rejected : new PlacementRejected(failure);
        }
        // Neighbours of every cell, base included, are notified once the whole stall stands.
        for (int part = 0; part < 4; part++) {
            level.updateNeighborsAt(position(pos, facing, part), this);
        }
    }

    /** Parts never break from lost support. */
    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    /**
     * Any part opens the market of its anchor, so the four cells act as one stall.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            MarketService.open(serverPlayer, anchor(pos, state));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * When a creative player breaks a non-base part, the base is destroyed first without drops so
     * the whole stall and its market record are removed through the base's removal path.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Without this, the broken part's onRemove would destroy the base with drops, so a
        // creative break would still drop the stall.
        if (!level.isClientSide && player.isCreative() && state.getValue(PART) != 0) {
            BlockPos master = anchor(pos, state);
            // Skipped when the base is unloaded or no longer a matching base; the broken part's
            // onRemove then does the cleanup.
            if (level.hasChunkAt(master) && matches(level.getBlockState(master), state.getValue(FACING), 0)) {
                // The previous marker is saved and restored so a nested break on the same thread
                // keeps its own value.
                BlockPos previous = CREATIVE_BREAK.get();
                CREATIVE_BREAK.set(pos.immutable());
                try {
                    // Destroying the base with drops disabled runs its onRemove, which removes
                    // every sibling except this part.
                    level.destroyBlock(master, false, player);
                } finally {
                    if (previous == null) CREATIVE_BREAK.remove();
                    else CREATIVE_BREAK.set(previous);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Reacts only when the cell stops being this exact part; a replacement with the same
        // block, facing and part is ignored, as is anything on the client.
        if (!level.isClientSide && (!next.is(this) || next.getValue(FACING) != state.getValue(FACING) || next.getValue(PART) != state.getValue(PART))) {
            BlockPos master = anchor(pos, state);
            Removal removal = new Removal(level, master);
            Set<Removal> removing = REMOVING.get();
            // A false add means this stall is already being removed further up the call stack, so
            // only the inherited cleanup runs.
            if (removing.add(removal)) {
                try {
                    Direction facing = state.getValue(FACING);
                    // A non-base part being removed destroys the base with drops; the base's own
                    // onRemove then finds the pair already registered and adds nothing.
                    if (!pos.equals(master) && level.hasChunkAt(master) && matches(level.getBlockState(master), facing, 0)) {
                        level.destroyBlock(master, true);
                    }
                    for (int part = 0; part < 4; part++) {
                        BlockPos sibling = position(master, facing, part);
                        // Siblings are removed without drops; the cell being removed and a
                        // creative-break target are left to the break in progress.
                        if (!sibling.equals(pos) && !sibling.equals(CREATIVE_BREAK.get())
                                && level.hasChunkAt(sibling) && matches(level.getBlockState(sibling), facing, part)) {
                            level.removeBlock(sibling, false);
                        }
                    }
                    // The market record is dropped even when some parts were already gone.
                    MarketService.removed(level, master);
                } finally {
                    removing.remove(removal);
                    // The thread-local is cleared once no removal is pending, so the thread keeps
                    // no set.
                    if (removing.isEmpty()) REMOVING.remove();
                }
            }
        }
        super.onRemove(state, level, pos, next, moved);
    }

    @Override public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) { return 0; }
    @Override public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) { return 0; }
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(PART)][state.getValue(FACING).get2DDataValue()];
    }
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }
    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * Boxes are in pixels across a 32 by 32 south-facing front, two blocks wide and two high. Each
     * part clips every box to its own 16-pixel window and shifts it to block coordinates: for part
     * 2 (dx 0, dy 16) the box 0.75, 0 to 3.55, 31.30 becomes 0.75, 0 to 3.55, 15.30, while part 1
     * (dx 16) drops it because x1 falls below x0.
     */
    private static VoxelShape[][] shapes() {
        double[][] boxes = {{0.75, 0, 0.90, 3.55, 31.30, 3.60}, {28.65, 0, 0.90, 31.45, 31.30, 3.60},
                {0.75, 0, 12.75, 3.55, 25.80, 15.45}, {28.65, 0, 12.75, 31.45, 25.80, 15.45},
                {0.35, 10.90, 1.00, 31.65, 13.10, 15.70}, {1.40, 3.00, 2.20, 30.60, 10.90, 14.60},
                {3.00, 13.10, 4.00, 29.00, 16.40, 14.80}, {0, 29.10, 1.00, 32, 30.80, 5},
                {0, 27.70, 5, 32, 29.50, 9}, {0, 26.30, 9, 32, 28.10, 13}, {0, 23.40, 13, 32, 26.70, 15.80}};
        VoxelShape[][] result = new VoxelShape[4][4];
        for (int part = 0; part < 4; part++) {
            int dx = (part & 1) * 16, dy = (part >> 1) * 16;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (double[] box : boxes) {
                    double x0 = Math.max(box[0], dx) - dx, x1 = Math.min(box[3], dx + 16) - dx;
                    double y0 = Math.max(box[1], dy) - dy, y1 = Math.min(box[4], dy + 16) - dy;
                    if (x0 >= x1 || y0 >= y1) continue;
                    // Depth (box indices 2 and 5) and width are swapped or mirrored per facing so
                    // the south layout turns with the stall.
                    VoxelShape piece = switch (facing) {
                        case SOUTH -> Block.box(x0, y0, box[2], x1, y1, box[5]);
                        case WEST -> Block.box(16 - box[5], y0, x0, 16 - box[2], y1, x1);
                        case NORTH -> Block.box(16 - x1, y0, 16 - box[5], 16 - x0, y1, 16 - box[2]);
                        case EAST -> Block.box(box[2], y0, 16 - x1, box[5], y1, 16 - x0);
                        default -> throw new IllegalArgumentException();
                    };
                    shape = Shapes.or(shape, piece);
                }
                // Stored under the facing's 2D data value, matching the lookup in getShape.
                result[part][facing.get2DDataValue()] = shape.optimize();
            }
        }
        return result;
    }

    /**
     * Signals a rejected placement to StallItem.place, which catches only this type; the cause is
     * kept when it wraps another failure.
     */
    private static final class PlacementRejected extends RuntimeException {
        PlacementRejected() {}
        PlacementRejected(Throwable cause) { super(cause); }
    }

    /** Places the stall at its base part and rolls the terrain back if placement is rejected. */
    public static final class StallItem extends BlockItem {
        public StallItem(MarketStallBlock block, Item.Properties properties) { super(block, properties); }
        /**
         * On the server the four target states are saved first so a rejected placement can restore
         * them; an unloaded or out-of-height target fails before anything is placed.
         */
        @Override public InteractionResult place(BlockPlaceContext context) {
            if (context.getLevel().isClientSide) return super.place(context);
            Level level = context.getLevel();
            BlockPos master = context.getClickedPos();
            Direction facing = context.getHorizontalDirection().getOpposite();
            BlockState[] before = new BlockState[4];
            for (int part = 0; part < 4; part++) {
                BlockPos pos = position(master, facing, part);
                if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) return InteractionResult.FAIL;
                before[part] = level.getBlockState(pos);
            }
            try {
                return super.place(context);
            } catch (PlacementRejected failure) {
                // Roll back only the positions that currently hold the matching stall part;
                // other terrain stays as it is.
                boolean[] restore = new boolean[4];
                // A cell is restored only if it now holds the expected part with this facing, so
                // terrain the placement never changed is not overwritten.
                for (int part = 0; part < 4; part++) {
                    BlockState current = level.getBlockState(position(master, facing, part));
                    restore[part] = current.is(getBlock()) && current.getValue(FACING) == facing && current.getValue(PART) == part;
                }
                // Registering the anchor keeps onRemove from cascading while the parts are rolled back.
                Removal removal = new Removal(level, master);
                Set<Removal> removing = REMOVING.get();
                // If the pair was already present, an outer removal owns it and this block must
                // not take it out of the set.
                boolean added = removing.add(removal);
                try {
                    for (int part = 0; part < 4; part++) {
                        BlockPos pos = position(master, facing, part);
                        if (restore[part] && level.getBlockState(pos).is(getBlock())) {
                            level.removeBlock(pos, false);
                        }
                    }
                    // Saved states are written back with full updates so neighbours and clients
                    // see the restored terrain.
                    for (int part = 0; part < 4; part++) {
                        if (restore[part]) {
                            level.setBlock(position(master, facing, part), before[part], Block.UPDATE_ALL);
                        }
                    }
                } finally {
                    if (added) removing.remove(removal);
                    if (removing.isEmpty()) REMOVING.remove();
                }
                // Clears any market record for this anchor that the failed placement may have
                // registered.
                MarketService.removed(level, master);
                if (context.getPlayer() != null) {
                    context.getPlayer().displayClientMessage(Component.translatable("gui.dorlevia.stall_unavailable"), true);
                }
                return InteractionResult.FAIL;
            }
        }
    }
}
