/*
 * Holds one stall as an immutable value whose constructor validates the IDs, dimension, title,
 * currency, earnings range and up to eight offers with distinct slots, then stores the offers
 * sorted by slot. The ledger replaces the whole Stall on each change and reads it through listing
 * and empty.
 */
package pt.dorlevia.domain;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * A player stall at one position in a dimension.
 *
 * <p>{@code earnings} is the amount owed to {@code owner} in {@link #currency}. The owner may claim up to that
 * amount, and the ledger never credits more than {@link #MAX_EARNINGS}.</p>
 */
public record Stall(UUID id, UUID owner, String dimension, long position, String title, Currency currency,
        long earnings, List<Listing> listings) {
    public static final int TITLE_LIMIT = 40;
    public static final long MAX_EARNINGS = 900_000_000_000_000_000L;

    public Stall {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(owner, "owner");
        Listing.requireIdentifier(dimension, "dimension");
        requireTitle(title);
        Objects.requireNonNull(currency, "currency");
        if (earnings < 0L || earnings > MAX_EARNINGS) throw new IllegalArgumentException("Invalid retained earnings.");
        Objects.requireNonNull(listings, "listings");
        if (listings.size() > Listing.SLOT_COUNT) throw new IllegalArgumentException("Too many offers.");

        Set<Integer> slots = new HashSet<>();
        for (Listing listing : listings) {
            Objects.requireNonNull(listing, "listing");
            // A repeated slot is rejected so each slot has at most one offer, which listing(slot)
            // relies on when it takes the first match.
            if (!slots.add(listing.slot())) throw new IllegalArgumentException("Duplicate offer slot.");
        }
        // Sorting here lets callers pass offers in any order, such as the ledger appending a
        // replaced offer at the end.
        listings = listings.stream().sorted(Comparator.comparingInt(Listing::slot)).toList();
    }

    public static void requireTitle(String title) {
        if (title == null || title.isBlank() || title.length() > TITLE_LIMIT)
            throw new IllegalArgumentException("The stall title must contain 1 to " + TITLE_LIMIT + " characters.");
        // Walks by code point so a paired surrogate is checked as one character; an unpaired
        // surrogate comes back as its own char, has type SURROGATE and is rejected.
        for (int offset = 0; offset < title.length();) {
            int codePoint = title.codePointAt(offset);
            if (codePoint == '§' || Character.isISOControl(codePoint)
                    || Character.getType(codePoint) == Character.SURROGATE)
                throw new IllegalArgumentException("Invalid characters in the stall title.");
            offset += Character.charCount(codePoint);
        }
    }

    public Optional<Listing> listing(int slot) {
        Listing.requireSlot(slot);
        return listings.stream().filter(listing -> listing.slot() == slot).findFirst();
    }

    /**
     * A stall with zero earnings and only zero-stock offers counts as empty even if its offers
     * stay configured.
     */
    public boolean empty() {
        return earnings == 0L && listings.stream().allMatch(listing -> listing.stock() == 0);
    }
}
