// Stand-in for the Chronicles RP mod's character profile, which cannot be had here.
package pt.cronicasrp.domain;

/** A player's character: created once the player has made it; balance is the wallet in cents. */
public record CharacterProfile(String name, boolean created, long balance) {
    public CharacterProfile withBalance(long balance) {
        if (balance < 0 || balance > Money.MAX_CENTS) throw new IllegalArgumentException("Invalid balance.");
        return new CharacterProfile(name, created, balance);
    }
}
