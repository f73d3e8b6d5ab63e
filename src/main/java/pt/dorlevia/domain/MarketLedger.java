/*
 * Keeps every market stall in memory, indexed both by stall ID and by dimension plus position,
 * along with the sales tax retained for each currency. Each owner action checks that the stall
 * exists and that the caller owns it, then validates its input. It then swaps in a new immutable
 * Stall through replace or replaceListing, so both indexes point at the current value. Purchases
 * add their tax share to the per-currency balance that debitTax draws down. Stalls never move, so
 * the location index changes only in create and remove.
 */
package pt.dorlevia.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Registry of every stall, owner ledger and retained sales tax.
 *
 * <p>Every mutating operation validates its input before changing state, so a rejected operation leaves the
 * registry unchanged. This class is the authority for prices, reserved stock, and owner earnings.</p>
 */
public final class MarketLedger {
    public static final int MAX_STALLS = 10_000;
    public static final int MAX_STOCK = 4096;
    public static final long MAX_UNIT_PRICE = 1_000_000_000L;
    public static final long MAX_EARNINGS = 900_000_000_000_000_000L;

    private record Location(String dimension, long position) {}

    /**
     * Maps stall ID to stall in insertion order; replace overwrites an existing key, which keeps
     * the stall's original place in stalls().
     */
    private final Map<UUID, Stall> byId = new LinkedHashMap<>();
    /**
     * Maps location to stall ID; create and remove are the only methods that add or drop stalls,
     * and they keep this map in step with byId.
     */
    private final Map<Location, UUID> byLocation = new LinkedHashMap<>();
    /**
     * Holds only non-zero balances: the constructor skips zero amounts, debitTax removes a drained
     * entry and purchase writes only a positive total.
     */
    private final EnumMap<Currency, Long> salesTaxes = new EnumMap<>(Currency.class);
    private final int capacity;

    public MarketLedger() {
        this(List.of(), MAX_STALLS);
    }

    public MarketLedger(Collection<Stall> stalls) {
        this(stalls, MAX_STALLS);
    }

    public MarketLedger(int capacity) {
        this(List.of(), capacity);
    }

    public MarketLedger(Collection<Stall> stalls, int capacity) {
        this(stalls, Map.of(), capacity);
    }

    public MarketLedger(Collection<Stall> stalls, Map<Currency, Long> taxBalances) {
        this(stalls, taxBalances, MAX_STALLS);
    }

    public MarketLedger(Collection<Stall> stalls, Map<Currency, Long> taxBalances, int capacity) {
        Objects.requireNonNull(stalls, "stalls");
        Objects.requireNonNull(taxBalances, "tax balances");
        if (capacity < 1 || capacity > MAX_STALLS) throw new IllegalArgumentException("Invalid stall registry capacity.");
        if (stalls.size() > capacity) throw new IllegalArgumentException("Stall registry exceeds capacity.");
        this.capacity = capacity;
        for (Stall stall : stalls) {
            Objects.requireNonNull(stall, "stall");
            // putIfAbsent returns the earlier stall when the ID or location is already taken, so
            // the second occurrence is rejected.
            if (byId.putIfAbsent(stall.id(), stall) != null) throw new IllegalArgumentException("Duplicate stall ID.");
            if (byLocation.putIfAbsent(location(stall), stall.id()) != null)
                throw new IllegalArgumentException("Duplicate stall location.");
        }
        for (Map.Entry<Currency, Long> entry : taxBalances.entrySet()) {
            Currency currency = Objects.requireNonNull(entry.getKey(), "tax currency");
            long amount = Objects.requireNonNull(entry.getValue(), "tax amount");
            if (amount < 0L || amount > MAX_EARNINGS)
                throw new IllegalArgumentException("Invalid retained sales tax.");
            // Zero balances are left out, so a currency with no tax has no entry, matching what
            // debitTax leaves behind.
            if (amount != 0L) salesTaxes.put(currency, amount);
        }
    }

    /**
     * Rebuilds through the validating constructor with fresh maps, so later additions, removals
     * and tax changes on the copy do not affect this ledger.
     */
    public MarketLedger copy() {
        return new MarketLedger(stalls(), salesTaxes, capacity);
    }

    public List<Stall> stalls() {
        return List.copyOf(byId.values());
    }

    public long taxBalance(Currency currency) {
        return salesTaxes.getOrDefault(Objects.requireNonNull(currency, "currency"), 0L);
    }

    public Map<Currency, Long> taxBalances() {
        return Map.copyOf(salesTaxes);
    }

    /** Debits retained sales tax in the given currency. */
    public void debitTax(Currency currency, long amount) {
        // Example: with 500 retained, debiting 200 leaves 300, debiting 500 removes the entry, and
        // debiting 600 throws without any change.
        if (amount < 1L || amount > MAX_EARNINGS) throw new IllegalArgumentException("Invalid sales tax transfer.");
        long balance = taxBalance(currency);
        if (amount > balance) throw new IllegalStateException("Not enough retained sales tax.");
        if (amount == balance) salesTaxes.remove(currency);
        else salesTaxes.put(currency, balance - amount);
    }

    public Optional<Stall> find(UUID id) {
        return Optional.ofNullable(byId.get(Objects.requireNonNull(id, "id")));
    }

    /**
     * An invalid dimension throws instead of returning empty, so callers learn that the input was
     * malformed.
     */
    public Optional<Stall> at(String dimension, long position) {
        Listing.requireIdentifier(dimension, "dimension");
        UUID id = byLocation.get(new Location(dimension, position));
        return id == null ? Optional.empty() : find(id);
    }

    public Stall create(UUID owner, String dimension, long position, String title, Currency currency) {
        Objects.requireNonNull(owner, "owner");
        Listing.requireIdentifier(dimension, "dimension");
        Stall.requireTitle(title);
        Objects.requireNonNull(currency, "currency");
        // Capacity is checked before location, so a full registry reports that it is full even for
        // an occupied spot.
        if (byId.size() >= capacity) throw new IllegalStateException("The stall registry is full.");
        Location location = new Location(dimension, position);
        if (byLocation.containsKey(location)) throw new IllegalStateException("There is already a stall here.");
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (byId.containsKey(id));

        Stall stall = new Stall(id, owner, dimension, position, title, currency, 0L, List.of());
        byId.put(id, stall);
        byLocation.put(location, id);
        return stall;
    }

    public void configure(UUID id, UUID owner, int slot, String item, long unitPrice) {
        Stall stall = owned(id, owner);
        Listing.requireSlot(slot);
        Listing previous = stall.listing(slot).orElse(null);
        // The listing is built before the item check, so an invalid item or price throws
        // IllegalArgumentException first; the previous stock carries over, and a new slot starts
        // at zero.
        Listing configured = new Listing(slot, item, previous == null ? 0 : previous.stock(), unitPrice);
        // The item may change only while the slot holds no stock. For example, a slot holding 5 of
        // one item must be emptied with withdraw before it can sell another item, while the price
        // may change at any time.
        if (previous != null && previous.stock() > 0 && !previous.item().equals(item))
            throw new IllegalStateException("Withdraw the stock before changing its item.");
        replaceListing(stall, configured, stall.earnings());
    }

    public void stock(UUID id, UUID owner, int slot, int amount) {
        Stall stall = owned(id, owner);
        requireAmount(amount);
        Listing listing = configured(stall, slot);
        // Example: 4000 in stock plus 200 gives 4200, which is above MAX_STOCK, so the call throws
        // and the stock stays at 4000.
        int next = Math.addExact(listing.stock(), amount);
        if (next > MAX_STOCK) throw new IllegalStateException("The offer has no room for that stock.");
        replaceListing(stall, new Listing(slot, listing.item(), next, listing.unitPrice()), stall.earnings());
    }

    public void withdraw(UUID id, UUID owner, int slot, int amount) {
        Stall stall = owned(id, owner);
        requireAmount(amount);
        Listing listing = configured(stall, slot);
        // Withdrawing the whole stock leaves the offer configured with zero stock rather than
        // removing it.
        if (amount > listing.stock()) throw new IllegalStateException("There is not enough stock.");
        replaceListing(stall, new Listing(slot, listing.item(), listing.stock() - amount, listing.unitPrice()),
                stall.earnings());
    }

    /**
     * Tax-free purchase. The returned value is the complete gross price.
     */
    public long purchase(UUID id, UUID buyer, int slot, int quantity) {
        // With zero basis points the tax is zero, so the full gross is credited; for example, 3
        // items at 250 each add 750 to earnings.
        return purchase(id, buyer, slot, quantity, 0).gross();
    }

    /**
     * Takes the sold quantity out of stock and credits the net amount to the stall's earnings.
     *
     * <p>The tax portion is retained by the ledger in the stall's own currency and is therefore not
     * withdrawable by the stall owner; it can be collected through {@link #debitTax}.</p>
     *
     * @return the exact gross, tax and net amounts recorded by this transaction
     * @throws IllegalStateException for stale, insufficient, or capacity-contradicting state; nothing is mutated
     * @throws SecurityException if the buyer owns the stall; nothing is mutated
     */
    public SaleAmounts purchase(UUID id, UUID buyer, int slot, int quantity, int taxBasisPoints) {
        Stall stall = require(id);
        Objects.requireNonNull(buyer, "buyer");
        // The owner check comes before the quantity and stock checks, so an owner gets
        // SecurityException even for an invalid quantity.
        if (stall.owner().equals(buyer)) throw new SecurityException("An owner cannot buy from their own stall.");
        requireAmount(quantity);
        Listing listing = configured(stall, slot);
        if (quantity > listing.stock()) throw new IllegalStateException("There is not enough stock.");
        // The unit price is at most 1,000,000,000 and the quantity at most 4096, so the gross
        // stays below MAX_AMOUNT. Example: 3 items at 250 with 500 basis points give a gross of
        // 750, a tax of 37 (integer division of 37.5) and a net of 713 credited to earnings.
        SaleAmounts amounts = SaleAmounts.quote(Math.multiplyExact(listing.unitPrice(), quantity), taxBasisPoints);
        long earnings = Math.addExact(stall.earnings(), amounts.net());
        // Both caps are checked before anything is written, so a sale that would push earnings or
        // the tax balance past MAX_EARNINGS changes neither the stock nor any balance.
        if (earnings > MAX_EARNINGS) throw new IllegalStateException("The owner must collect the retained earnings first.");
        long taxes = Math.addExact(taxBalance(stall.currency()), amounts.tax());
        if (taxes > MAX_EARNINGS) throw new IllegalStateException("The treasury must collect retained sales tax first.");
        replaceListing(stall, new Listing(slot, listing.item(), listing.stock() - quantity, listing.unitPrice()),
                earnings);
        // The tax goes to the stall's own currency; the total is zero only when there was no
        // balance and no tax, so no zero entry is ever stored.
        if (taxes != 0L) salesTaxes.put(stall.currency(), taxes);
        return amounts;
    }

    /**
     * Records a partial or complete payout of the stall's earnings to the owner.
     *
     * @throws IllegalStateException when the requested amount exceeds the retained ledger
     */
    public void claim(UUID id, UUID owner, long amount) {
        Stall stall = owned(id, owner);
        if (amount < 1L || amount > MAX_EARNINGS) throw new IllegalArgumentException("Invalid claim amount.");
        // Example: with 1000 retained, claiming 400 leaves 600; claiming 1200 throws and leaves
        // the earnings untouched.
        if (amount > stall.earnings()) throw new IllegalStateException("There are not enough retained earnings.");
        replace(stall, stall.title(), stall.earnings() - amount, stall.listings());
    }

    public void rename(UUID id, UUID owner, String title) {
        Stall stall = owned(id, owner);
        Stall.requireTitle(title);
        replace(stall, title, stall.earnings(), stall.listings());
    }

    public void remove(UUID id, UUID owner) {
        Stall stall = owned(id, owner);
        // Removal needs zero earnings and zero stock in every offer; both indexes are then
        // cleared, so create can later place a new stall at this position.
        if (!stall.empty()) throw new IllegalStateException("Withdraw all stock and collect all earnings first.");
        byId.remove(stall.id());
        byLocation.remove(location(stall));
    }

    private Stall require(UUID id) {
        return find(id).orElseThrow(() -> new IllegalStateException("The stall no longer exists."));
    }

    private Stall owned(UUID id, UUID owner) {
        Stall stall = require(id);
        // A null owner throws NullPointerException, and any caller other than the owner gets
        // SecurityException.
        if (!stall.owner().equals(Objects.requireNonNull(owner, "owner")))
            throw new SecurityException("Only the stall owner may do this.");
        return stall;
    }

    private static Listing configured(Stall stall, int slot) {
        return stall.listing(slot).orElseThrow(() -> new IllegalStateException("Configure this offer first."));
    }

    private static void requireAmount(int amount) {
        if (amount < 1 || amount > MAX_STOCK) throw new IllegalArgumentException("Invalid item quantity.");
    }

    private static Location location(Stall stall) {
        return new Location(stall.dimension(), stall.position());
    }

    private void replaceListing(Stall stall, Listing listing, long earnings) {
        List<Listing> listings = new ArrayList<>(stall.listings());
        // Drops any offer already in this slot and appends the new one; the Stall constructor
        // re-sorts by slot, so the position of the appended offer does not matter.
        listings.removeIf(previous -> previous.slot() == listing.slot());
        listings.add(listing);
        replace(stall, stall.title(), earnings, listings);
    }

    private void replace(Stall previous, String title, long earnings, List<Listing> listings) {
        Stall next = new Stall(previous.id(), previous.owner(), previous.dimension(), previous.position(), title,
                previous.currency(), earnings, listings);
        // Overwrites the same key and keeps the dimension and position, so the location index
        // stays valid without an update.
        byId.put(next.id(), next);
    }
}
