/*
 * Runs the server side of the market stall screen: opening a session, answering the client's JSON
 * actions, and keeping the stored ledger and player inventories in step. A session is made per
 * player in open() and checked again on each later call by requireSession(), which also checks the
 * player's distance and the stall structure. Each change works on a copy of the ledger and, for
 * trades, on a 36-slot copy of the inventory. The pair is written back only in commit(), so a
 * failure thrown earlier leaves both untouched. Failures carry translation keys that error() turns
 * into messages for the client.
 */
package pt.dorlevia.service;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import pt.dorlevia.api.MarketsApi;
import pt.dorlevia.block.MarketStallBlock;
import pt.dorlevia.compat.ChroniclesBridge;
import pt.dorlevia.compat.NotificationsBridge;
import pt.dorlevia.data.MarketData;
import pt.dorlevia.domain.Currency;
import pt.dorlevia.domain.Listing;
import pt.dorlevia.domain.MarketLedger;
import pt.dorlevia.domain.SaleAmounts;
import pt.dorlevia.domain.Stall;
import pt.dorlevia.network.MarketNetwork;

/**
 * Static-only service; the private constructor blocks instances, and all state lives in SESSIONS
 * plus the ledger held by MarketData.
 */
public final class MarketService {
    private static final Gson JSON = new Gson();
    /**
     * One entry per player UUID; opening another stall replaces the old entry, and entries are
     * dropped by close, logout, stop or a failed action.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final String PREFIX = "gui.dorlevia.";

    private MarketService() {
    }

    /**
     * Binds a session to one server, dimension, master block and stall id, with two deadlines, a
     * wall-clock one and a game-tick one; requireSession fails once either has passed.
     */
    private record Session(MinecraftServer server, ResourceKey<Level> dimension, BlockPos master, UUID stall, long expiresAt, long expiresTick) {}

    /**
     * Validates the player and the stall block, records a five-minute session, then sends the
     * first view; any failure closes the screen with the error key instead.
     */
    public static void open(ServerPlayer player, BlockPos master) {
        try {
            requirePlayer(player);
            physical(player, master);
            Stall stall = MarketData.get(player.getServer()).ledger.at(dimension(player.level()), master.asLong()).orElseThrow(() -> failure("stall_unavailable"));
            // The tick deadline is 6,000 overworld game ticks from now, read from ticks(), so the
            // session also ends if game time moves past it.
            SESSIONS.put(player.getUUID(), new Session(player.getServer(), player.level().dimension(), master.immutable(), stall.id(), System.currentTimeMillis() + 5 * 60_000L, ticks(player.getServer()) + 6_000L));
            send(player, "");
        } catch (RuntimeException | LinkageError failure) {
            close(player, error(failure));
        }
    }

    /**
     * Called at the start of every stall operation, so each action re-proves that the session is
     * current and the player is still at the stall.
     */
    public static Stall requireSession(ServerPlayer player) {
        requirePlayer(player);
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.server() != player.getServer() || !session.dimension().equals(player.level().dimension()) || System.currentTimeMillis() >= session.expiresAt() || ticks(player.getServer()) >= session.expiresTick()) throw failure("session_expired");
        physical(player, session.master());
        Stall stall = MarketData.get(player.getServer()).ledger.at(dimension(player.level()), session.master().asLong()).orElseThrow(() -> failure("stall_unavailable"));
        // A different stall id at the same master position means the stall was removed and
        // recreated, so the old session is refused.
        if (!stall.id().equals(session.stall())) throw failure("session_expired");
        return stall;
    }

    /**
     * The squared-distance test allows up to 8 blocks from the master block's center, since 8 × 8
     * = 64; an unloaded chunk also counts as out of range.
     */
    private static void physical(ServerPlayer player, BlockPos master) {
        if (master == null || !player.level().hasChunkAt(master) || player.distanceToSqr(Vec3.atCenterOf(master)) > 64.0D) throw failure("stall_range");
        BlockState state = player.level().getBlockState(master);
        // The block must be a MarketStallBlock with PART 0 and a structure that passes
        // validStructure, otherwise the position is not treated as a stall.
        if (!(state.getBlock() instanceof MarketStallBlock block) || state.getValue(MarketStallBlock.PART) != 0 || !block.validStructure(player.level(), master, state)) throw failure("stall_range");
    }

    /**
     * Throws rather than returning a flag; it refuses a position that already has a record and
     * refuses any new stall once the ledger holds MAX_STALLS.
     */
    public static void mayPlace(ServerPlayer player, BlockPos master) {
        requirePlayer(player);
        MarketLedger ledger = MarketData.get(player.getServer()).ledger;
        if (ledger.at(dimension(player.level()), master.asLong()).isPresent()) throw failure("location_reserved");
        if (ledger.stalls().size() >= MarketLedger.MAX_STALLS) throw failure("market_limit");
    }

    /**
     * Repeats the mayPlace checks after the block exists, then requires the full structure before
     * creating the record titled "Banca de" plus the player's name.
     */
    public static void placed(ServerPlayer player, BlockPos master) {
        mayPlace(player, master);
        BlockState state = player.level().getBlockState(master);
        if (!(state.getBlock() instanceof MarketStallBlock block) || state.getValue(MarketStallBlock.PART) != 0 || !block.validStructure(player.level(), master, state)) throw failure("stall_range");
        MarketData data = MarketData.get(player.getServer());
        MarketLedger next = data.ledger.copy();
        // The currency is fixed at creation: CHRONICLES when that bridge is loaded, EMERALD
        // otherwise.
        next.create(player.getUUID(), dimension(player.level()), master.asLong(), "Banca de " + player.getGameProfile().getName(), ChroniclesBridge.loaded() ? Currency.CHRONICLES : Currency.EMERALD);
        data.replace(next);
    }

    /**
     * A position with no record can always be broken; a recorded stall only by its owner and only
     * while empty() is true. Any exception yields false.
     */
    public static boolean canBreak(ServerPlayer player, BlockPos master) {
        try {
            requirePlayer(player);
            Optional<Stall> record = MarketData.get(player.getServer()).ledger.at(dimension(player.level()), master.asLong());
            return record.isEmpty() || record.get().owner().equals(player.getUUID()) && record.get().empty();
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
    }

    /**
     * Runs only on the server side; a stall that is not empty keeps its ledger record even when
     * its block is gone.
     */
    public static void removed(Level level, BlockPos master) {
        if (level.isClientSide || level.getServer() == null) return;
        MarketData data = MarketData.get(level.getServer());
        Optional<Stall> record = data.ledger.at(dimension(level), master.asLong());
        if (record.isPresent() && record.get().empty()) {
            MarketLedger next = data.ledger.copy();
            next.remove(record.get().id(), record.get().owner());
            data.replace(next);
        }
    }

    /**
     * The operation name must be 24 characters or fewer, and the body is parsed against that
     * operation's field set before anything else happens, so even "close" needs an exact empty
     * JSON object.
     */
    public static void action(ServerPlayer player, String operation, String json) {
        try {
            requirePlayer(player);
            if (operation == null || operation.length() > 24) throw new IllegalArgumentException();
            Map<String, Object> request = request(operation, json);
            if (operation.equals("close")) {
                SESSIONS.remove(player.getUUID());
                return;
            }
            // Every operation other than close needs a live session; refresh changes nothing and
            // only resends the view.
            requireSession(player);
            String message = switch (operation) {
                case "refresh" -> "";
                case "configure" -> { trustedConfigure(player, integer(request, "slot"), number(request, "price")); yield PREFIX + "configured"; }
                case "stock" -> { trustedStock(player, integer(request, "slot"), integer(request, "quantity")); yield PREFIX + "stocked"; }
                case "withdraw" -> { trustedWithdraw(player, integer(request, "slot"), integer(request, "quantity")); yield PREFIX + "withdrawn"; }
                // The client echoes the price, item and tax rate it was shown; if any differs from
                // the current listing or rate, the purchase is refused with offer_changed.
                case "buy" -> { int slot = integer(request, "slot"); Listing current = listing(requireSession(player), slot); if (current.unitPrice() != number(request, "price") || !current.item().equals(request.get("item"))) throw failure("offer_changed"); buy(player, slot, integer(request, "quantity"), integer(request, "marketTaxBasisPoints")); yield PREFIX + "purchased"; }
                case "claim" -> { trustedClaim(player); yield PREFIX + "claimed"; }
                case "rename" -> { trustedRename(player, (String) request.get("title")); yield PREFIX + "renamed"; }
                default -> throw new IllegalArgumentException();
            };
            send(player, message);
        } catch (RuntimeException | LinkageError failure) {
            try {
                requireSession(player);
                send(player, error(failure));
            } catch (RuntimeException | LinkageError invalid) {
                close(player, error(invalid));
            }
        }
    }

    /**
     * Builds the map that send() turns into JSON; earnings are shown only to the owner, and the
     * balance comes from counted emeralds or the Chronicles wallet, depending on the stall's
     * currency.
     */
    public static Map<String, Object> snapshot(ServerPlayer player) {
        Stall stall = requireSession(player);
        boolean owner = stall.owner().equals(player.getUUID());
        boolean chronicles = false;
        long balance = 0L;
        try {
            // If the bridge throws, chronicles stays false and the Chronicles balance stays 0.
            chronicles = ChroniclesBridge.available(player);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (stall.currency() == Currency.EMERALD) balance = count(copyInventory(player), Items.EMERALD);
        else if (chronicles) balance = ChroniclesBridge.balance(player);
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("open", true);
        view.put("owner", owner);
        view.put("title", stall.title());
        view.put("currency", stall.currency().name());
        view.put("earnings", owner ? stall.earnings() : 0L);
        view.put("balance", balance);
        view.put("message", "");
        view.put("chroniclesAvailable", chronicles);
        int taxBasisPoints = 0;
        boolean treasuryAvailable = true;
        try {
            // When the tax lookup fails, the view reports a rate of 0 with treasuryAvailable
            // false, so the client can tell that case apart from a real 0% tax.
            taxBasisPoints = MarketsApi.salesTaxBasisPoints(player.getServer());
        } catch (RuntimeException | LinkageError unavailable) {
            treasuryAvailable = false;
        }
        view.put("marketTaxBasisPoints", taxBasisPoints);
        view.put("treasuryAvailable", treasuryAvailable);
        // The sample is the registry id of the owner's held item, and is given only when that item
        // passes plain().
        view.put("sample", owner && plain(player.getMainHandItem()) ? BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString() : "");
        List<Map<String, Object>> offers = new ArrayList<>();
        for (Listing offer : stall.listings()) offers.add(Map.of("slot", offer.slot(), "item", offer.item(), "stock", offer.stock(), "price", offer.unitPrice()));
        view.put("listings", offers);
        return view;
    }

    /**
     * Binds the slot to the item id held in the main hand, taken from the stack without consuming
     * it; only plain stacks qualify.
     */
    public static void trustedConfigure(ServerPlayer player, int slot, long price) {
        Stall stall = owner(player);
        ItemStack held = player.getMainHandItem();
        if (!plain(held)) throw failure("plain_item_required");
        MarketData data = MarketData.get(player.getServer());
        MarketLedger next = data.ledger.copy();
        next.configure(stall.id(), player.getUUID(), slot, BuiltInRegistries.ITEM.getKey(held.getItem()).toString(), price);
        data.replace(next);
    }

    /**
     * The ledger adds stock first, then the inventory copy must supply the items, so a rejected
     * quantity or missing items both throw before commit.
     */
    public static void trustedStock(ServerPlayer player, int slot, int quantity) {
        Stall stall = owner(player);
        Listing listing = listing(stall, slot);
        Item item = item(listing.item());
        MarketData data = MarketData.get(player.getServer());
        MarketLedger next = data.ledger.copy();
        next.stock(stall.id(), player.getUUID(), slot, quantity);
        List<ItemStack> inventory = copyInventory(player);
        consume(inventory, item, quantity, "stock_missing");
        commit(player, data, next, inventory);
    }

    /**
     * Mirrors stocking: the ledger removes the stock, then the items must fit into the inventory
     * copy, or nothing is written.
     */
    public static void trustedWithdraw(ServerPlayer player, int slot, int quantity) {
        Stall stall = owner(player);
        Listing listing = listing(stall, slot);
        Item item = item(listing.item());
        MarketData data = MarketData.get(player.getServer());
        MarketLedger next = data.ledger.copy();
        next.withdraw(stall.id(), player.getUUID(), slot, quantity);
        List<ItemStack> inventory = copyInventory(player);
        insert(inventory, item, quantity);
        commit(player, data, next, inventory);
    }

    /**
     * Passing null skips the tax-rate comparison in buy.
     */
    public static void trustedBuy(ServerPlayer player, int slot, int quantity) {
        buy(player, slot, quantity, null);
    }

    /**
     * The tax rate is read fresh from MarketsApi, and the ledger's purchase() returns the amounts.
     * The buyer pays gross and the seller is told net.
     */
    private static void buy(ServerPlayer player, int slot, int quantity, Integer expectedTaxBasisPoints) {
        Stall stall = requireSession(player);
        int taxBasisPoints = MarketsApi.salesTaxBasisPoints(player.getServer());
        if (expectedTaxBasisPoints != null && taxBasisPoints != expectedTaxBasisPoints) throw failure("offer_changed");
        Listing listing = listing(stall, slot);
        Item item = item(listing.item());
        MarketData data = MarketData.get(player.getServer());
        MarketLedger next = data.ledger.copy();
        SaleAmounts amounts = next.purchase(stall.id(), player.getUUID(), slot, quantity, taxBasisPoints);
        long cost = amounts.gross();
        List<ItemStack> inventory = copyInventory(player);
        // Emeralds are removed before the goods are added, so stacks emptied by payment can take
        // the goods. For example, paying all 64 emeralds from one slot frees that slot.
        if (stall.currency() == Currency.EMERALD) consume(inventory, Items.EMERALD, cost, "insufficient_funds");
        insert(inventory, item, quantity);
        // Chronicles payment runs after the inventory checks have passed, so a full inventory
        // fails before any debit.
        if (stall.currency() == Currency.CHRONICLES) ChroniclesBridge.debit(player, cost);
        commit(player, data, next, inventory);
        NotificationsBridge.notify(player, "market", Component.translatable("notification.dorlevia.purchased", quantity, item.getDescription(), money(cost, stall.currency())));
        ServerPlayer seller = player.getServer().getPlayerList().getPlayer(stall.owner());
        // The seller is notified only when online, by looking them up in the player list by owner
        // UUID.
        if (seller != null) NotificationsBridge.notify(seller, "market", Component.translatable("notification.dorlevia.sale_stored", stall.title(), money(amounts.net(), stall.currency())));
    }

    /**
     * Pays out as much of the earnings as fits, and the rest stays in the ledger. For example, 200
     * emeralds earned with room for 150 pays 150 and leaves 50.
     */
    public static void trustedClaim(ServerPlayer player) {
        Stall stall = owner(player);
        if (stall.earnings() == 0L) throw failure("nothing_to_claim");
        MarketData data = MarketData.get(player.getServer());
        MarketLedger next = data.ledger.copy();
        List<ItemStack> inventory = copyInventory(player);
        long amount;
        if (stall.currency() == Currency.EMERALD) {
            // Room is counted with capacity(), so it includes empty slots and the space left in
            // plain emerald stacks.
            amount = Math.min(stall.earnings(), capacity(inventory, Items.EMERALD));
            if (amount == 0L) throw failure("inventory_full");
            insert(inventory, Items.EMERALD, Math.toIntExact(amount));
        } else {
            // Caps the credit so the wallet balance never exceeds MAX_CENTS.
            amount = Math.min(stall.earnings(), ChroniclesBridge.MAX_CENTS - ChroniclesBridge.balance(player));
            if (amount == 0L) throw failure("wallet_full");
        }
        next.claim(stall.id(), player.getUUID(), amount);
        if (stall.currency() == Currency.CHRONICLES) ChroniclesBridge.credit(player, amount);
        commit(player, data, next, inventory);
        NotificationsBridge.notify(player, "money", Component.translatable("notification.dorlevia.claimed", money(amount, stall.currency())));
    }

    /**
     * Chronicles amounts are cents, shown with a comma as decimal mark; for example, 1234 becomes
     * "12,34 €".
     */
    private static Component money(long amount, Currency currency) {
        return currency == Currency.CHRONICLES
                ? Component.literal(String.format(Locale.ROOT, "%d,%02d €", amount / 100L, amount % 100L))
                : Component.translatable("notification.dorlevia.emeralds", Long.toString(amount));
    }

    public static void trustedRename(ServerPlayer player, String title) {
        Stall stall = owner(player);
        MarketData data = MarketData.get(player.getServer());
        MarketLedger next = data.ledger.copy();
        next.rename(stall.id(), player.getUUID(), title);
        data.replace(next);
    }

    /**
     * Ownership is checked against the session's current stall, so a non-owner's write operations
     * fail with owner_required.
     */
    private static Stall owner(ServerPlayer player) {
        Stall stall = requireSession(player);
        if (!stall.owner().equals(player.getUUID())) throw failure("owner_required");
        return stall;
    }

    /**
     * Slot bounds are checked by Listing.requireSlot before lookup; an empty slot gives
     * offer_missing.
     */
    private static Listing listing(Stall stall, int slot) {
        Listing.requireSlot(slot);
        return stall.listing(slot).orElseThrow(() -> failure("offer_missing"));
    }

    /**
     * Accepts only stacks whose components equal those of a fresh stack of the same item.
     * Containers, books and entity-block items are refused outright, and renamed, enchanted or
     * damaged stacks also fail the final comparison.
     */
    public static boolean plain(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.getItem() instanceof BundleItem || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK)) return false;
        if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof EntityBlock) return false;
        if (stack.has(DataComponents.CONTAINER) || stack.has(DataComponents.BUNDLE_CONTENTS) || stack.has(DataComponents.CONTAINER_LOOT)
                || stack.has(DataComponents.BLOCK_ENTITY_DATA) || stack.has(DataComponents.ENTITY_DATA) || stack.has(DataComponents.CHARGED_PROJECTILES)
                || stack.has(DataComponents.WRITABLE_BOOK_CONTENT) || stack.has(DataComponents.WRITTEN_BOOK_CONTENT)) return false;
        return ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()));
    }

    /**
     * Resolves a stored id back to an item and applies plain() to its default stack, so a listing
     * whose item is not plain cannot be traded.
     */
    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) throw failure("item_unavailable");
        Item item = BuiltInRegistries.ITEM.get(key);
        if (!plain(new ItemStack(item))) throw failure("plain_item_required");
        return item;
    }

    /**
     * Copies inventory slots 0 to 35, the hotbar and main inventory; armor and offhand slots are
     * neither read nor written.
     */
    private static List<ItemStack> copyInventory(ServerPlayer player) {
        List<ItemStack> inventory = new ArrayList<>(36);
        for (int slot = 0; slot < 36; slot++) inventory.add(player.getInventory().getItem(slot).copy());
        return inventory;
    }

    /**
     * Counts only plain stacks, so emeralds carrying extra components are not usable as payment.
     */
    private static long count(List<ItemStack> inventory, Item item) {
        long total = 0L;
        for (ItemStack stack : inventory) if (stack.is(item) && plain(stack)) total += stack.getCount();
        return total;
    }

    /**
     * A count check runs before anything shrinks, so a shortfall throws the given key with the
     * copy unchanged. For example, paying 25 from stacks of 10, 10 and 10 empties the first two
     * and leaves 5 in the third.
     */
    private static void consume(List<ItemStack> inventory, Item item, long amount, String error) {
        if (amount <= 0L || count(inventory, item) < amount) throw failure(error);
        long remaining = amount;
        for (ItemStack stack : inventory) {
            if (!stack.is(item) || !plain(stack)) continue;
            int removed = (int) Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
            if (remaining == 0L) return;
        }
        // Reaching here means the earlier count and the removal loop disagreed.
        throw new IllegalStateException("Inventory preflight mismatch.");
    }

    /**
     * Counts how many more of the item fit, capped at 64 per slot. For example, with a stack limit
     * of 16, one stack of 10 and two empty slots give 6 + 16 + 16 = 38.
     */
    private static long capacity(List<ItemStack> inventory, Item item) {
        int max = Math.min(64, new ItemStack(item).getMaxStackSize());
        long result = 0L;
        for (ItemStack stack : inventory) {
            if (stack.isEmpty()) result += max;
            else if (stack.is(item) && plain(stack)) result += Math.max(0, max - stack.getCount());
        }
        return result;
    }

    /**
     * Tops up existing plain stacks first, then fills empty slots in index order, each up to the
     * same cap used by capacity().
     */
    private static void insert(List<ItemStack> inventory, Item item, int amount) {
        if (amount <= 0 || capacity(inventory, item) < amount) throw failure("inventory_full");
        int remaining = amount;
        int max = Math.min(64, new ItemStack(item).getMaxStackSize());
        for (ItemStack stack : inventory) {
            if (!stack.is(item) || !plain(stack)) continue;
            int added = Math.min(remaining, Math.max(0, max - stack.getCount()));
            stack.grow(added);
            remaining -= added;
            if (remaining == 0) return;
        }
        for (int slot = 0; slot < 36; slot++) {
            if (!inventory.get(slot).isEmpty()) continue;
            int added = Math.min(remaining, max);
            inventory.set(slot, new ItemStack(item, added));
            remaining -= added;
            if (remaining == 0) return;
        }
        throw new IllegalStateException("Inventory preflight mismatch.");
    }

    /**
     * Writes all 36 copied slots back, then replaces the ledger; a failure in broadcastChanges is
     * ignored once both are stored.
     */
    private static void commit(ServerPlayer player, MarketData data, MarketLedger next, List<ItemStack> inventory) {
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, inventory.get(slot));
        data.replace(next);
        player.getInventory().setChanged();
        try {
            player.containerMenu.broadcastChanges();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Each operation has a fixed field set, and the body must contain exactly those fields once
     * each, with nothing after the closing brace.
     */
    private static Map<String, Object> request(String operation, String raw) {
        Set<String> fields = switch (operation) {
            case "refresh", "claim", "close" -> Set.of();
            case "configure" -> Set.of("slot", "price");
            case "stock", "withdraw" -> Set.of("slot", "quantity");
            case "buy" -> Set.of("slot", "quantity", "price", "item", "marketTaxBasisPoints");
            case "rename" -> Set.of("title");
            default -> throw new IllegalArgumentException();
        };
        if (raw == null || raw.length() > 2048) throw new IllegalArgumentException();
        Map<String, Object> result = new HashMap<>();
        try (JsonReader reader = new JsonReader(new StringReader(raw))) {
            reader.setLenient(false);
            if (reader.peek() != JsonToken.BEGIN_OBJECT) throw new IllegalArgumentException();
            reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                // Unknown and repeated field names are both refused, so a later duplicate cannot
                // override an earlier value.
                if (!fields.contains(field) || result.containsKey(field)) throw new IllegalArgumentException();
                if (field.equals("title") || field.equals("item")) {
                    if (reader.peek() != JsonToken.STRING) throw new IllegalArgumentException();
                    String value = reader.nextString();
                    if (value.length() > 256) throw new IllegalArgumentException();
                    result.put(field, value);
                } else {
                    if (reader.peek() != JsonToken.NUMBER) throw new IllegalArgumentException();
                    String number = reader.nextString();
                    // Only plain integer literals pass; "1.0", "1e3" and "01" are refused. Values
                    // beyond the long range fail in parseLong and become invalid_request.
                    if (!number.matches("-?(0|[1-9][0-9]*)")) throw new IllegalArgumentException();
                    result.put(field, Long.parseLong(number));
                }
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT || !result.keySet().equals(fields)) throw new IllegalArgumentException();
        } catch (IOException | NumberFormatException failure) {
            throw new IllegalArgumentException("Invalid market request.", failure);
        }
        return result;
    }

    /**
     * Values outside the int range make toIntExact throw ArithmeticException, which error() maps
     * to invalid_request.
     */
    private static int integer(Map<String, Object> values, String key) {
        return Math.toIntExact(number(values, key));
    }

    private static long number(Map<String, Object> values, String key) {
        return (Long) values.get(key);
    }

    private static long ticks(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Dimensions are keyed in the ledger by their resource location string.
     */
    private static String dimension(Level level) {
        return level.dimension().location().toString();
    }

    private static void requirePlayer(ServerPlayer player) {
        // Also requires the call to be on the server thread, which SESSIONS relies on since it is
        // a plain HashMap.
        if (player == null || player.getServer() == null || !player.getServer().isSameThread() || !player.isAlive() || player.isSpectator()) throw failure("session_expired");
    }

    private static void send(ServerPlayer player, String message) {
        Map<String, Object> view = snapshot(player);
        view.put("message", message);
        MarketNetwork.send(player, JSON.toJson(view));
    }

    /**
     * Sends a closed view even when the message is empty, but shows a chat message only for a
     * non-empty key.
     */
    private static void close(ServerPlayer player, String message) {
        if (player == null) return;
        SESSIONS.remove(player.getUUID());
        try {
            MarketNetwork.send(player, JSON.toJson(Map.of("open", false, "message", message)));
        } catch (RuntimeException ignored) {
        }
        if (!message.isEmpty()) player.sendSystemMessage(Component.translatable(message));
    }

    /**
     * Keys made by failure() pass through unchanged; other exceptions map to one of three generic
     * keys, so raw exception text never reaches the client.
     */
    private static String error(Throwable failure) {
        String message = failure.getMessage();
        if (message != null && message.startsWith(PREFIX) && message.matches("gui\\.dorlevia\\.[a-z_]+")) return message;
        if (failure instanceof SecurityException) return PREFIX + "owner_required";
        if (failure instanceof IllegalArgumentException || failure instanceof ArithmeticException) return PREFIX + "invalid_request";
        return PREFIX + "operation_failed";
    }

    private static IllegalStateException failure(String key) {
        return new IllegalStateException(PREFIX + key);
    }

    public static void logout(UUID player) {
        SESSIONS.remove(player);
    }

    /**
     * Drops only the sessions tied to the stopping server, then passes the stop on to MarketsApi.
     */
    public static void stop(MinecraftServer server) {
        SESSIONS.entrySet().removeIf(entry -> entry.getValue().server() == server);
        MarketsApi.stop(server);
    }
}
