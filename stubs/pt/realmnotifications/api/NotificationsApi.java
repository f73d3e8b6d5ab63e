// Stand-in for the Realm Notifications mod's API, which cannot be had here.
// It delivers only while ModList counts the mod loaded, and keeps each player's notifications.
package pt.realmnotifications.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class NotificationsApi {
    public static final int VERSION = 1;
    public static final String MOD_ID = "realmnotifications";
    private static final Map<UUID, List<Component>> RECEIVED = new HashMap<>();

    private NotificationsApi() {}

    public static boolean send(ServerPlayer player, String kind, Component message) {
        if (!ModList.get().isLoaded(MOD_ID)) return false;
        RECEIVED.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(message);
        return true;
    }

    public static List<Component> received(UUID player) { return RECEIVED.getOrDefault(player, List.of()); }
}
