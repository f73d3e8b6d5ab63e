/*
 * Tests that the market data file under the world's data directory survives a restart and is read
 * back equal. A version 1 file is accepted and saved again as version 2. Bytes that cannot be read
 * make MarketData.get throw and are left on disk unchanged, and a field of the wrong type makes
 * load throw. Each test starts a Host on the same temporary world, and stopping its server is what
 * writes the file, so every read of the saved file comes after stopServer.
 */
package pt.dorlevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;

import pt.dorlevia.data.MarketData;
import pt.dorlevia.domain.Currency;
import pt.dorlevia.domain.Stall;

/** Job 13: the ledger is saved when the server stops and loads on the next start. */
class DataTest {
    /**
     * JUnit gives each test a fresh directory, so a test starts with no saved file unless it
     * writes one itself.
     */
    @TempDir Path world;

    /**
     * The tests write and read this file directly to check what the mod saves and loads.
     */
    private Path file() { return world.resolve("data/realm_markets.dat"); }

    @Test
    void theLedgerSurvivesARestart() throws Exception {
        Host host = new Host(world);
        ServerPlayer alice = host.player("Alice");
        host.place(alice, Host.BASE);
        Stall placed = host.stall();
        // With the last argument 1_000 read as basis points (10%), the gross of 2 × 7 = 14 is 1.4
        // in tax; the assertions below expect 1 in tax and 13 as earnings.
        host.edit(ledger -> {
            ledger.configure(placed.id(), alice.getUUID(), 2, "minecraft:bread", 7);
            ledger.stock(placed.id(), alice.getUUID(), 2, 5);
            ledger.purchase(placed.id(), java.util.UUID.randomUUID(), 2, 2, 1_000);
        });
        // Snapshot taken after the edit and before the stop, compared whole with what the next
        // server loads.
        Stall sold = host.stall();
        host.server.stopServer();

        // A second server on the same world directory must read what the first one saved.
        Host next = new Host(world);
        assertEquals(sold, next.stall());
        assertEquals(13, next.stall().earnings());
        // Tax balances are saved too, keyed by currency.
        assertEquals(Map.of(Currency.EMERALD, 1L), MarketData.get(next.server).ledger.taxBalances());
        next.server.stopServer();
    }

    @Test
    void aVersionOneFileLoadsAndIsWrittenBackAsVersionTwo() throws Exception {
        // Builds the version 1 layout by hand: a root compound whose "data" holds the version and
        // a list of stall compounds.
        CompoundTag data = new CompoundTag();
        data.putInt("version", 1);
        ListTag stalls = new ListTag();
        CompoundTag stall = new CompoundTag();
        stall.putUUID("id", java.util.UUID.randomUUID());
        stall.putUUID("owner", java.util.UUID.randomUUID());
        stall.putString("dimension", "minecraft:overworld");
        stall.putLong("position", Host.BASE.asLong());
        stall.putString("title", "Old stall");
        stall.putString("currency", "EMERALD");
        stall.putLong("earnings", 3);
        stall.put("listings", new ListTag());
        stalls.add(stall);
        data.put("stalls", stalls);
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        Files.createDirectories(file().getParent());
        NbtIo.writeCompressed(root, file());

        Host host = new Host(world);
        assertEquals("Old stall", host.stall().title());
        host.server.stopServer();
        // The file is rewritten on stop, so its contents now show the format the mod saves.
        CompoundTag saved = NbtIo.readCompressed(file()).getCompound("data");
        assertEquals(2, saved.getInt("version"));
        // The pattern check yields -1 when "stalls" is not a list, which fails the assertion.
        assertEquals(3, saved.get("stalls") instanceof ListTag list ? list.getCompound(0).getLong("earnings") : -1);
    }

    @Test
    void anUnreadableFileIsKeptAndRefused() throws Exception {
        Files.createDirectories(file().getParent());
        // Four bytes that do not form a compressed NBT stream.
        byte[] corrupt = {1, 2, 3, 4};
        Files.write(file(), corrupt);
        Host host = new Host(world);
        // The server still starts; only the request for the market data is refused.
        assertThrows(IllegalStateException.class, () -> MarketData.get(host.server));
        host.server.stopServer();
        // Stopping must not overwrite the refused file.
        assertArrayEquals(corrupt, Files.readAllBytes(file()));
    }

    @Test
    void aFieldOfTheWrongTypeIsRefused() {
        CompoundTag data = new CompoundTag();
        data.putInt("version", 2);
        data.putString("stalls", "none");
        // "stalls" is a string instead of a list; load is called directly, with no running server.
        assertThrows(IllegalStateException.class, () -> MarketData.load(data, new HolderLookup.Provider() {}));
    }
}
