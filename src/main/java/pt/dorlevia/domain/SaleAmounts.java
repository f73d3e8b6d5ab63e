package pt.dorlevia.domain;

/**
 * Exact, integer-only settlement amounts for one sale.
 *
 * @param gross the total price of the transaction
 * @param tax the portion of {@code gross} retained as sales tax
 * @param net the sales revenue credited to the stall owner
 * @param taxBasisPoints the quoted tax rate expressed in basis points (10,000 = 100%)
 */
public record SaleAmounts(long gross, long tax, long net, int taxBasisPoints) {
    public static final long MAX_AMOUNT = 900_000_000_000_000_000L;

    public SaleAmounts {
        // Net must equal gross minus tax exactly, so no amount is lost or created in the split.
        if (gross < 1L || gross > MAX_AMOUNT || tax < 0L || tax > gross || net < 0L
                || net != gross - tax || taxBasisPoints < 0 || taxBasisPoints > 10_000)
            throw new IllegalArgumentException("Invalid market sale amounts.");
        // Amounts cannot be built with a tax that differs from the rounded-down value at the
        // quoted rate.
        if (tax != calculateTax(gross, taxBasisPoints)) throw new IllegalArgumentException(
                "Sale tax does not match its quoted rate.");
    }

    public static SaleAmounts quote(long gross, int basisPoints) {
        if (gross < 1L || gross > MAX_AMOUNT || basisPoints < 0 || basisPoints > 10_000)
            throw new IllegalArgumentException("Invalid market sale quote.");
        long tax = calculateTax(gross, basisPoints);
        return new SaleAmounts(gross, tax, gross - tax, basisPoints);
    }

    /**
     * Rounds down, so tax never exceeds the exact rate. Example: gross 12,345 at 750 basis points
     * gives 1 × 750 + (2,345 × 750) / 10,000 = 750 + 175 = 925.
     */
    private static long calculateTax(long gross, int basisPoints) {
        // Splits gross so that no intermediate product overflows a signed 64-bit integer.
        return ((gross / 10_000L) * basisPoints) + (((gross % 10_000L) * basisPoints) / 10_000L);
    }
}
