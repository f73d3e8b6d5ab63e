package pt.dorlevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.google.gson.JsonParser;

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
import pt.dorlevia.network.MarketNetwork;

/** Job 14: a treasury mod collects the sales tax through MarketsApi. */
class TreasuryTest {
    @TempDir Path world;
    Host host;
    ServerPlayer alice, bob;
    final MarketsApi.TreasuryProvider treasury = server -> 1_000;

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

    /** Bob opens the stall and asks to buy one bread at 50 with the rate he was shown. */
    private String buy(int rate) {
        host.open(bob);
        MarketNetwork.send("buy", JsonParser.parseString("{\"slot\":0,\"quantity\":1,\"price\":50,\"item\":\"minecraft:bread\",\"marketTaxBasisPoints\":" + rate + "}").getAsJsonObject());
        return Host.shown();
    }

    @Test
    void theRegisteredProviderIsChargedAndDebitsTheRetainedTax() {
        MarketsApi.registerTreasury(treasury);
        MarketsApi.registerTreasury(treasury);
        assertThrows(IllegalStateException.class, () -> MarketsApi.registerTreasury(server -> 0));
        assertTrue(buy(1_000).contains("Purchase complete."));
        assertEquals(5, MarketsApi.taxBalance(host.server, "EMERALD"));
        assertEquals(45, host.stall().earnings());
        assertThrows(IllegalStateException.class, () -> MarketsApi.treasuryDebit(host.server, server -> 1_000, "EMERALD", 1));
        assertThrows(IllegalStateException.class, () -> MarketsApi.treasuryDebit(host.server, treasury, "EMERALD", 6));
        assertEquals(5, MarketsApi.taxBalance(host.server, "EMERALD"));
        assertEquals(4, MarketsApi.treasuryDebit(host.server, treasury, "EMERALD", 4));
        assertEquals(1, MarketsApi.taxBalance(host.server, "EMERALD"));
        assertThrows(IllegalStateException.class, () -> MarketsApi.unregisterTreasury(server -> 1_000));
        MarketsApi.unregisterTreasury(treasury);
        assertFalse(MarketsApi.treasuryAvailable());
    }

    @Test
    void salesFailWhenTheTreasuryIsLoadedWithoutAValidProvider() {
        ModList.get().setLoaded(MarketsApi.TREASURY_MOD_ID, true);
        assertTrue(buy(0).contains("The treasury is unavailable, so sales are paused."));
        MarketsApi.registerTreasury(server -> 10_001);
        assertTrue(buy(10_001).contains("The treasury is unavailable, so sales are paused."));
        assertEquals(10, host.stall().listing(0).orElseThrow().stock());
        assertEquals(64, bob.getInventory().getItem(0).getCount());
        host.server.stopServer();
        assertFalse(MarketsApi.treasuryAvailable());
    }
}
