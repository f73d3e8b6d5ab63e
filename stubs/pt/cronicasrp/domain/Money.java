// Stand-in for the Chronicles RP mod's Money, which cannot be had here.
package pt.cronicasrp.domain;

public final class Money {
    public static final long MAX_CENTS = 900_000_000_000_000_000L;

    private Money() {}
}
