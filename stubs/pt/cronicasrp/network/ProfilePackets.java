// Stand-in for the Chronicles RP mod's profile packet kinds, which cannot be had here.
package pt.cronicasrp.network;

public final class ProfilePackets {
    public static final int SYNC = 1;

    private ProfilePackets() {}
}
