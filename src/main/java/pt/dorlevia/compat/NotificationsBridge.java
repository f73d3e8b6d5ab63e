/*
 * Delivers a message to a player through an optional notifications API found by reflection. When
 * that API is absent, reports a VERSION other than 1, fails or returns anything but true, the
 * player gets a plain system chat message instead. The method handle is looked up once during
 * class initialization and is null whenever that lookup fails.
 */
package pt.dorlevia.compat;

import java.lang.reflect.Method;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Reflective, optional Realm Notifications delivery with a chat fallback. */
public final class NotificationsBridge {
    private NotificationsBridge() {}

    private static final Method SEND = resolve();

    private static Method resolve() {
        try {
            Class<?> api = Class.forName("pt.realmnotifications.api.NotificationsApi");
            // Any VERSION other than 1 leaves SEND null and turns off the API path.
            if (api.getField("VERSION").getInt(null) != 1) return null;
            return api.getMethod("send", ServerPlayer.class, String.class, Component.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    public static boolean send(ServerPlayer player, String kind, Component message) {
        if (SEND == null || player == null || player.getServer() == null
                || !player.getServer().isSameThread()) return false;
        // Only a Boolean true result counts as delivered; null or false sends notify to the chat
        // fallback.
        try { return Boolean.TRUE.equals(SEND.invoke(null, player, kind, message)); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    public static void notify(ServerPlayer player, String kind, Component message) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) return;
        if (!send(player, kind, message)) {
            try { player.sendSystemMessage(message); }
            catch (RuntimeException | LinkageError ignored) {
                // Delivery failures must not propagate to the caller.
            }
        }
    }
}
