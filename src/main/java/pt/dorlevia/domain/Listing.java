/*
 * Validates one stall offer: a slot index from 0 to 7, a lowercase namespace:path item identifier,
 * stock from 0 to 4096 and a unit price from 1 to 1,000,000,000, so an out-of-range value throws
 * IllegalArgumentException at construction.
 */
package pt.dorlevia.domain;

/**
 * One configured offer: the owner sells stock of {@code item} to visitors at the fixed unit price.
 */
public record Listing(int slot, String item, int stock, long unitPrice) {
    public static final int SLOT_COUNT = 8;
    public static final int MAX_STOCK = 4096;
    public static final long MAX_UNIT_PRICE = 1_000_000_000L;

    public Listing {
        requireSlot(slot);
        requireIdentifier(item, "item");
        if (stock < 0 || stock > MAX_STOCK) throw new IllegalArgumentException("Invalid listing stock.");
        if (unitPrice < 1L || unitPrice > MAX_UNIT_PRICE) throw new IllegalArgumentException("Invalid price per item.");
    }

    public static void requireSlot(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) throw new IllegalArgumentException("Invalid offer slot.");
    }

    public static void requireIdentifier(String value, String field) {
        // Identifiers have at most 256 characters, with a colon separating a lowercase namespace
        // from a path that may also contain slashes; the ledger applies the same check to
        // dimension names.
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid " + field + " identifier.");
    }
}
