/*
 * Tests the stall command, placing a stall, and breaking it or losing it to an explosion. Each
 * test starts a fresh Host and places Alice at z 3.5 looking north, so a stall she places faces
 * south. Its four parts sit at MarketStallBlock.position(BASE, SOUTH, 0..3). The tests check the
 * blocks in the level and the ledger record at BASE side by side, since placing, refusing and
 * breaking must keep the two in step.
 */
package pt.dorlevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import pt.dorlevia.block.BlockRegistry;
import pt.dorlevia.block.MarketStallBlock;
import pt.dorlevia.domain.Currency;
import pt.dorlevia.domain.Stall;

/** Jobs 2 to 4: the stall command, placing a stall, and its protection and removal. */
class StallTest {
    @TempDir Path world;
    Host host;
    ServerPlayer alice;

    @BeforeEach
    void start() throws Exception {
        host = new Host(world);
        alice = host.player("Alice");
    }

    /**
     * Walks the 36 main slots in order, so comparing with a list checks the order of the items as
     * well as which ones are there.
     */
    private List<Item> items(ServerPlayer player) {
        List<Item> items = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) if (!player.getInventory().getItem(slot).isEmpty()) items.add(player.getInventory().getItem(slot).getItem());
        return items;
    }

    /**
     * SOUTH matches the way the player faces, looking north with yaw 180.
     */
    private BlockState part(int part) { return host.level.getBlockState(MarketStallBlock.position(Host.BASE, Direction.SOUTH, part)); }

    /**
     * Both the four blocks and the ledger record must be gone.
     */
    private void assertNoStall() {
        for (int part = 0; part < 4; part++) assertTrue(part(part).isAir(), "part " + part);
        assertNull(host.stall());
    }

    @Test
    void stallCommandGivesBothStallsToLevelTwo() {
        // Level 2 is accepted here; the next test refuses level 1 and accepts level 4.
        alice.permissionLevel = 2;
        host.server.getCommands().getDispatcher().execute("markets stall", alice.createCommandSourceStack());
        assertEquals(List.of(BlockRegistry.CRIMSON_STALL_ITEM.get(), BlockRegistry.SAGE_STALL_ITEM.get()), items(alice));
    }

    @Test
    void stallCommandRefusedBelowLevelTwoAndDropsWhatDoesNotFit() {
        alice.permissionLevel = 1;
        // The refusal surfaces as an IllegalArgumentException from the dispatcher, and no item is
        // given.
        assertThrows(IllegalArgumentException.class, () -> host.server.getCommands().getDispatcher().execute("markets stall", alice.createCommandSourceStack()));
        assertTrue(items(alice).isEmpty());
        // Every slot is full, so both stall items must end up in the level's dropped list, crimson
        // before sage.
        for (int slot = 0; slot < 36; slot++) alice.getInventory().setItem(slot, new ItemStack(Items.BREAD, 64));
        alice.permissionLevel = 4;
        host.server.getCommands().getDispatcher().execute("markets stall", alice.createCommandSourceStack());
        assertEquals(List.of(BlockRegistry.CRIMSON_STALL_ITEM.get(), BlockRegistry.SAGE_STALL_ITEM.get()),
                host.level.dropped.stream().map(ItemStack::getItem).toList());
    }

    @Test
    void placingBuildsFourPartsFacingThePlayerAndRecordsTheStall() {
        assertEquals(InteractionResult.CONSUME, host.place(alice, Host.BASE));
        for (int part = 0; part < 4; part++) {
            assertTrue(part(part).is(BlockRegistry.CRIMSON_STALL.get()));
            // Each part's PART value equals the index passed to position.
            assertEquals(part, part(part).getValue(MarketStallBlock.PART));
            assertEquals(Direction.SOUTH, part(part).getValue(HorizontalDirectionalBlock.FACING));
        }
        Stall stall = host.stall();
        // The default title is built from the placing player's name.
        assertEquals("Banca de Alice", stall.title());
        assertEquals(alice.getUUID(), stall.owner());
        assertEquals(Currency.EMERALD, stall.currency());
    }

    @Test
    void placementRefusedWhenObstructedWithoutFloorOrOverARecord() {
        // By the Host layout, x 1, y 66, z 0 is one of the stall's upper cells, so placement must
        // fail and leave this stone in place.
        BlockPos obstacle = new BlockPos(1, 66, 0);
        host.level.setBlock(obstacle, Blocks.STONE.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, host.place(alice, Host.BASE));
        assertTrue(host.level.getBlockState(obstacle).is(Blocks.STONE));
        host.level.removeBlock(obstacle, false);
        // A refused placement leaves no part behind.
        for (int part = 0; part < 4; part++) assertTrue(part(part).isAir());

        // Without floor under x 1 the placement fails silently: no part and no action bar message.
        host.level.removeBlock(new BlockPos(1, 64, 0), false);
        assertEquals(InteractionResult.FAIL, host.place(alice, Host.BASE));
        assertNoStall();
        assertTrue(alice.actionBar.isEmpty());

        host.level.setBlock(new BlockPos(1, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        // A record already sits at BASE with no blocks; placement is refused with a message and
        // the old record keeps its title.
        host.edit(ledger -> ledger.create(alice.getUUID(), "minecraft:overworld", Host.BASE.asLong(), "Old", Currency.EMERALD));
        assertEquals(InteractionResult.FAIL, host.place(alice, Host.BASE));
        assertEquals("gui.dorlevia.stall_unavailable", alice.actionBar.get(0).getKey());
        for (int part = 0; part < 4; part++) assertTrue(part(part).isAir());
        assertEquals("Old", host.stall().title());
    }

    @Test
    void ownerBreaksAnEmptyStallFromAnUpperPart() {
        host.place(alice, Host.BASE);
        // Part 3 is an upper part; the owner of an empty stall breaking it removes all four parts
        // and the record.
        assertTrue(alice.gameMode.destroyBlock(MarketStallBlock.position(Host.BASE, Direction.SOUTH, 3)));
        assertNoStall();
    }

    @Test
    void othersAndOwnersOfAStockedStallCannotBreakIt() {
        host.place(alice, Host.BASE);
        ServerPlayer bob = host.player("Bob");
        // A player who is not the owner is refused with a message.
        assertFalse(bob.gameMode.destroyBlock(Host.BASE));
        assertEquals("gui.dorlevia.break_denied", bob.actionBar.get(0).getKey());
        Stall stall = host.stall();
        host.edit(ledger -> {
            ledger.configure(stall.id(), alice.getUUID(), 0, "minecraft:bread", 5);
            ledger.stock(stall.id(), alice.getUUID(), 0, 3);
        });
        // Once a listing holds stock, even the owner is refused, and all four parts stay.
        assertFalse(alice.gameMode.destroyBlock(MarketStallBlock.position(Host.BASE, Direction.SOUTH, 2)));
        assertEquals("gui.dorlevia.break_denied", alice.actionBar.get(0).getKey());
        for (int part = 0; part < 4; part++) assertTrue(part(part).getBlock() instanceof MarketStallBlock);

        // Removing one part without a player clears all four blocks, while the record and its
        // stock of 3 remain.
        host.level.removeBlock(MarketStallBlock.position(Host.BASE, Direction.SOUTH, 1), false);
        for (int part = 0; part < 4; part++) assertTrue(part(part).isAir());
        assertEquals(3, host.stall().listings().get(0).stock());
    }

    @Test
    void explosionsLeaveStallsStanding() {
        host.place(alice, Host.BASE);
        // The list must be mutable because the event handler removes entries; only the floor block
        // at x 2 may stay.
        List<BlockPos> affected = new ArrayList<>(List.of(Host.BASE, MarketStallBlock.position(Host.BASE, Direction.SOUTH, 3), new BlockPos(2, 64, 0)));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(host.level, affected));
        assertEquals(List.of(new BlockPos(2, 64, 0)), affected);
    }

    @Test
    void creativeBreakOfAnUpperPartRemovesTheWholeStall() {
        host.place(alice, Host.BASE);
        // In creative mode, breaking an upper part removes the whole stall and its record.
        alice.creative = true;
        assertTrue(alice.gameMode.destroyBlock(MarketStallBlock.position(Host.BASE, Direction.SOUTH, 2)));
        assertNoStall();
    }
}
