/*
 * Starts a server on a temporary world and checks what the mod registers. Each of the two stall
 * ids must hold a MarketStallBlock and an item for that block. The creative tab must list both
 * items in order, the action and snapshot payloads must be at version "2", and "markets" must have
 * a "stall" subcommand.
 */
package pt.dorlevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pt.dorlevia.block.MarketStallBlock;
import standin.Start;

/** Job 1: the host loads the mod. */
class LoadTest {
    @Test
    void loadRegistersStallsTabPayloadsAndCommand(@TempDir Path world) throws Exception {
        MinecraftServer server = Start.startServer(world);
        for (String name : List.of("crimson_stall", "sage_stall")) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dorlevia", name);
            assertInstanceOf(MarketStallBlock.class, BuiltInRegistries.BLOCK.get(id));
            // The cast fails unless the item under the same id is a BlockItem, and its block must
            // be the very block registered under that id.
            assertEquals(BuiltInRegistries.BLOCK.get(id), ((BlockItem) BuiltInRegistries.ITEM.get(id)).getBlock());
        }
        // List equality makes the tab's display order part of the check.
        assertEquals(List.of("dorlevia:crimson_stall", "dorlevia:sage_stall"), BuiltInRegistries.CREATIVE_MODE_TAB
                .get(ResourceLocation.fromNamespaceAndPath("dorlevia", "realm_markets")).getDisplayItems().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).toList());
        // Both payloads must report version "2"; a mismatch fails here even if the payload is
        // registered.
        assertEquals("2", PayloadRegistrar.REGISTERED.get(ResourceLocation.fromNamespaceAndPath("dorlevia", "action")).version());
        assertEquals("2", PayloadRegistrar.REGISTERED.get(ResourceLocation.fromNamespaceAndPath("dorlevia", "snapshot")).version());
        // "stall" must be a direct child of the "markets" root node.
        assertTrue(server.getCommands().getDispatcher().getRoot().get("markets").getChildren().containsKey("stall"));
    }
}
