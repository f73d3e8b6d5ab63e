package pt.dorlevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

import pt.dorlevia.api.MarketsApi;
import pt.dorlevia.domain.Stall;
import pt.dorlevia.service.MarketService;

/** Job 14: with the treasury mod loaded, sales need a provider with a valid rate. */
class TreasuryTest {
    @TempDir Path world;
    Host host;
    ServerPlayer alice, bob;

    @BeforeEach
    void start() throws Exception {
        host = new Host(world);
        alice = host.player("Alice");
        bob = host.player("Bob");
        host.place(alice, Host.BASE);
        Stall stall = host.stall();
        host.edit(ledger -> {
            ledger.configure(stall.id(), alice.getUUID(), 0, "minecraft:bread", 50);
            ledger.stock(stall.id(), alice.getUUID(), 0, 10);
        });
        bob.getInventory().setItem(0, new ItemStack(Items.EMERALD, 64));
    }

    @AfterEach
    void stop() {
        host.server.stopServer();
        ModList.get().setLoaded(MarketsApi.TREASURY_MOD_ID, false);
    }

    @Test
    void salesFailWhenTheTreasuryIsLoadedWithoutAValidProvider() {
        ModList.get().setLoaded(MarketsApi.TREASURY_MOD_ID, true);
        host.open(bob);
        assertEquals("gui.dorlevia.treasury_unavailable", assertThrows(IllegalStateException.class, () -> MarketService.trustedBuy(bob, 0, 1)).getMessage());
        MarketsApi.registerTreasury(server -> 10_001);
        assertEquals("gui.dorlevia.treasury_unavailable", assertThrows(IllegalStateException.class, () -> MarketService.trustedBuy(bob, 0, 1)).getMessage());
        assertEquals(10, host.stall().listing(0).orElseThrow().stock());
        assertEquals(64, bob.getInventory().getItem(0).getCount());
        host.server.stopServer();
        assertFalse(MarketsApi.treasuryAvailable());
    }
}
