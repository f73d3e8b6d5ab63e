/*
 * Stores the market ledger, meaning stalls with their listings plus per-currency tax balances, as
 * a SavedData file in the overworld's data storage. get returns the single instance for a server,
 * loading it from disk and creating a fresh one only when no file exists. load checks each field's
 * presence and tag type before reading it and rejects the whole file on the first problem. save
 * always writes version 2, and load marks version 1 data dirty so the next save rewrites it in
 * that format.
 */
package pt.dorlevia.data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import pt.dorlevia.domain.Currency;
import pt.dorlevia.domain.Listing;
import pt.dorlevia.domain.MarketLedger;
import pt.dorlevia.domain.Stall;

/** Authoritative overworld SavedData file for the market ledger. */
public final class MarketData extends SavedData {
    /**
     * Storage key; the fresh-file check in get resolves data/realm_markets.dat from the world
     * root, where overworld data storage keeps a file with this id.
     */
    private static final String FILE_ID = "realm_markets";
    public MarketLedger ledger = new MarketLedger();

    /**
     * Restricted to the server thread. computeIfAbsent returns the cached instance if there is
     * one, else loads the file through load, else calls the supplier.
     */
    public static MarketData get(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException("Market data requires the server thread.");
        }
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(() -> {
                    // Only a missing file starts a fresh ledger; an existing unreadable file is never replaced.
                    Path path = server.getWorldPath(LevelResource.ROOT)
                            .resolve("data/realm_markets.dat");
                    // computeIfAbsent also falls back to the supplier when reading the file
                    // failed, so a file present at this point could not be read; refusing here
                    // keeps an empty ledger from overwriting it. Files.notExists is also false
                    // when existence cannot be determined, so that case is refused too.
                    if (!Files.notExists(path)) {
                        throw new IllegalStateException("Cannot read realm_markets.dat. Preserve it and restore a world backup.");
                    }
                    MarketData fresh = new MarketData();
                    // Dirty so the empty ledger is written at the next save, after which this
                    // branch is not reached again.
                    fresh.setDirty();
                    return fresh;
                }, MarketData::load),
                FILE_ID);
    }

    /**
     * Swaps the whole ledger in one step and marks it dirty so the next save writes it; null is
     * rejected before the field changes.
     */
    public void replace(MarketLedger replacement) {
        ledger = Objects.requireNonNull(replacement, "replacement");
        setDirty();
    }

    /**
     * Fields are checked with require before each getter runs, because CompoundTag getters return
     * defaults such as 0 or an empty string for missing keys.
     */
    public static MarketData load(CompoundTag tag, HolderLookup.Provider registries) {
        require(tag, "version", Tag.TAG_INT);
        int version = tag.getInt("version");
        if (version != 1 && version != 2) throw new IllegalStateException("Unsupported market registry version.");
        // List sizes are capped by MarketLedger.MAX_STALLS and Listing.SLOT_COUNT before any
        // element is read.
        ListTag stallTags = compounds(tag, "stalls", MarketLedger.MAX_STALLS);
        List<Stall> stalls = new ArrayList<>(stallTags.size());
        for (int stallIndex = 0; stallIndex < stallTags.size(); stallIndex++) {
            CompoundTag stallTag = stallTags.getCompound(stallIndex);
            // Validates both UUIDs before the Stall constructor below reads them with getUUID.
            uuid(stallTag, "id"); uuid(stallTag, "owner");
            require(stallTag, "dimension", Tag.TAG_STRING); require(stallTag, "position", Tag.TAG_LONG);
            require(stallTag, "title", Tag.TAG_STRING); require(stallTag, "currency", Tag.TAG_STRING);
            require(stallTag, "earnings", Tag.TAG_LONG);
            ListTag tags = compounds(stallTag, "listings", Listing.SLOT_COUNT);
            List<Listing> listings = new ArrayList<>(tags.size());
            for (int listingIndex = 0; listingIndex < tags.size(); listingIndex++) {
                CompoundTag listingTag = tags.getCompound(listingIndex);
                require(listingTag, "slot", Tag.TAG_INT); require(listingTag, "item", Tag.TAG_STRING);
                require(listingTag, "stock", Tag.TAG_INT); require(listingTag, "unitPrice", Tag.TAG_LONG);
                listings.add(new Listing(listingTag.getInt("slot"), listingTag.getString("item"),
                        listingTag.getInt("stock"), listingTag.getLong("unitPrice")));
            }
            // Currency.valueOf throws IllegalArgumentException for an unknown name, which also
            // aborts the load.
            stalls.add(new Stall(stallTag.getUUID("id"), stallTag.getUUID("owner"), stallTag.getString("dimension"),
                    stallTag.getLong("position"), stallTag.getString("title"), Currency.valueOf(stallTag.getString("currency")),
                    stallTag.getLong("earnings"), listings));
        }
        // Stays empty for version 1 files, so no currency starts with a stored tax balance.
        EnumMap<Currency, Long> taxBalances = new EnumMap<>(Currency.class);
        if (version == 2) {
            // At most one entry per currency. Amounts must be in 0..MAX_EARNINGS, and putIfAbsent
            // rejects a duplicate currency.
            ListTag taxes = compounds(tag, "taxBalances", Currency.values().length);
            for (int index = 0; index < taxes.size(); index++) {
                CompoundTag entry = taxes.getCompound(index);
                require(entry, "currency", Tag.TAG_STRING); require(entry, "amount", Tag.TAG_LONG);
                Currency currency = Currency.valueOf(entry.getString("currency"));
                long amount = entry.getLong("amount");
                if (amount < 0 || amount > MarketLedger.MAX_EARNINGS
                        || taxBalances.putIfAbsent(currency, amount) != null) throw new IllegalStateException("Invalid market sales tax balance.");
            }
        }
        MarketData data = new MarketData();
        data.ledger = new MarketLedger(stalls, taxBalances);
        // Version 1 registries have no tax balances; mark dirty so they are saved as version 2.
        if (version == 1) data.setDirty();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // save always writes version 2, the only version that stores taxBalances.
        tag.putInt("version", 2);
        ListTag stalls = new ListTag();
        for (Stall stall : ledger.stalls()) {
            CompoundTag stallTag = new CompoundTag();
            stallTag.putUUID("id", stall.id()); stallTag.putUUID("owner", stall.owner());
            stallTag.putString("dimension", stall.dimension()); stallTag.putLong("position", stall.position());
            stallTag.putString("title", stall.title()); stallTag.putString("currency", stall.currency().name());
            stallTag.putLong("earnings", stall.earnings());
            ListTag listings = new ListTag();
            for (Listing listing : stall.listings()) {
                CompoundTag listingTag = new CompoundTag();
                listingTag.putInt("slot", listing.slot()); listingTag.putString("item", listing.item());
                listingTag.putInt("stock", listing.stock()); listingTag.putLong("unitPrice", listing.unitPrice());
                listings.add(listingTag);
            }
            stallTag.put("listings", listings);
            stalls.add(stallTag);
        }
        tag.put("stalls", stalls);
        ListTag taxes = new ListTag();
        // Zero balances are left out, so a ledger that has never collected tax writes an empty
        // taxBalances list.
        for (Currency currency : Currency.values()) {
            long amount = ledger.taxBalance(currency);
            if (amount == 0) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("currency", currency.name()); entry.putLong("amount", amount);
            taxes.add(entry);
        }
        tag.put("taxBalances", taxes);
        return tag;
    }

    /**
     * Returns the list only if the key holds a ListTag of at most max entries whose elements are
     * compounds; an empty list passes because it has no fixed element type.
     */
    private static ListTag compounds(CompoundTag root, String key, int max) {
        if (!(root.get(key) instanceof ListTag list) || list.size() > max
                || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)) {
            throw new IllegalStateException("Invalid market registry list: " + key);
        }
        return list;
    }

    /**
     * hasUUID also requires an int array of length four, so a wrong-length array fails here
     * instead of in getUUID.
     */
    private static void uuid(CompoundTag root, String key) {
        require(root, key, Tag.TAG_INT_ARRAY);
        if (!root.hasUUID(key)) throw new IllegalStateException("Invalid market registry UUID: " + key);
    }

    /**
     * Fails unless the key exists with exactly this tag type.
     */
    private static void require(CompoundTag root, String key, int type) {
        if (!root.contains(key, type)) throw new IllegalStateException("Invalid market registry field: " + key);
    }
}
