/*
 * Reads and changes a player's wallet balance held in another mod's per-player profile attachment,
 * reaching that mod only through reflection. The first successful api() call resolves the profile
 * record class, its created, balance and withBalance accessors, the network send method and the
 * sync packet id, and caches them in a volatile field shared by all later calls. Each public
 * method that touches the wallet first requires the server thread. change then builds a new
 * profile with the new balance, checks that nothing else moved, stores it and sends a sync, and
 * restores the old profile if that send fails.
 */
package pt.dorlevia.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Narrow Chronicles RP reflection bridge. Debits and credits the player wallet only as one
 * validated synchronous transaction.
 */
public final class ChroniclesBridge {
    /**
     * Upper bound for any balance or amount; resolve refuses to run unless the other mod's
     * Money.MAX_CENTS holds this same value, so the range checks here agree with its own.
     */
    public static final long MAX_CENTS = 900_000_000_000_000_000L;
    /**
     * Cached reflection handles; volatile so the unlocked read in api() sees an Api that was fully
     * built under the lock.
     */
    private static volatile Api resolved;

    private ChroniclesBridge() {}

    public static boolean loaded() { return ModList.get().isLoaded("cronicasrp"); }

    /**
     * Returns false when the mod is absent or the profile is not yet created, but throws when the
     * attachment holds something other than the profile record or the balance is out of range, so
     * callers can tell a missing wallet from a failure.
     */
    public static boolean available(ServerPlayer player) {
        if (!loaded()) return false;
        requireThread(player);
        Api api = api();
        Object profile = player.getData(api.attachment());
        if (!api.profileClass().isInstance(profile)) throw unavailable();
        if (!(boolean) invoke(api.created(), profile)) return false;
        // Called only for its range check; the value itself is discarded.
        readBalance(api, profile);
        return true;
    }

    /**
     * Unlike available, a missing or uncreated profile throws here instead of yielding false.
     */
    public static long balance(ServerPlayer player) {
        requireThread(player);
        Api api = api();
        return readBalance(api, profile(api, player));
    }

    public static void debit(ServerPlayer player, long amount) { change(player, amount, false); }

    public static void credit(ServerPlayer player, long amount) { change(player, amount, true); }

    /**
     * Both directions share one path, and credit only picks addition over subtraction. Example:
     * with current 500, a debit of 200 stores 300, while a debit of 600 fails with
     * insufficient_funds before anything is written.
     */
    private static void change(ServerPlayer player, long amount, boolean credit) {
        requireThread(player);
        // Zero and negative amounts are refused, so a debit can never add money and a credit can
        // never remove it.
        if (amount <= 0 || amount > MAX_CENTS) throw unavailable();
        Api api = api();
        Object before = profile(api, player);
        long current = readBalance(api, before);
        if (!credit && amount > current) {
            throw new IllegalStateException("gui.dorlevia.insufficient_funds");
        }
        // Written as amount > MAX_CENTS - current so the check cannot overflow; with current at
        // MAX_CENTS - 10, a credit of 11 fails while a credit of 10 lands exactly on MAX_CENTS.
        if (credit && amount > MAX_CENTS - current) {
            throw new IllegalStateException("gui.dorlevia.wallet_full");
        }
        long next = credit ? current + amount : current - amount;
        // before is not written back unless the sync below fails, so it serves as the rollback
        // copy.
        Object after = invoke(api.withBalance(), before, next);
        // The result must still be a created profile holding exactly next, otherwise nothing is
        // stored.
        if (!api.profileClass().isInstance(after) || !(boolean) invoke(api.created(), after)
                || readBalance(api, after) != next) {
            throw unavailable();
        }
        // All other profile fields must be unchanged.
        for (Method field : api.stableFields()) {
            // stableFields holds every record accessor except balance, so comparing each
            // accessor's result with Objects.equals checks the two records component by component.
            if (!Objects.equals(invoke(field, before), invoke(field, after))) throw unavailable();
        }
        // Reached only after every check has passed.
        player.setData(api.attachment(), after);
        try {
            // Static call with a null receiver; sync is the packet id read from
            // ProfilePackets.SYNC.
            invoke(api.send(), null, player, api.sync(), "");
        } catch (RuntimeException | LinkageError failure) {
            // Roll the wallet back when the sync fails.
            player.setData(api.attachment(), before);
            // A failing restore sync is attached to the first failure instead of replacing it, so
            // the original cause is kept.
            try { invoke(api.send(), null, player, api.sync(), ""); } catch (RuntimeException | LinkageError restore) {
                failure.addSuppressed(restore);
            }
            // The caller gets the same unavailable key whether or not the restore sync worked; in
            // both cases the stored profile is before.
            throw new IllegalStateException("gui.dorlevia.chronicles_unavailable", failure);
        }
    }

    /**
     * Shared by balance and change: the attachment must hold a created profile record, or the
     * operation is refused.
     */
    private static Object profile(Api api, ServerPlayer player) {
        Object profile = player.getData(api.attachment());
        if (!api.profileClass().isInstance(profile) || !(boolean) invoke(api.created(), profile)) {
            throw unavailable();
        }
        return profile;
    }

    /**
     * Every balance read goes through this range check, so a value outside 0..MAX_CENTS is never
     * used in arithmetic here.
     */
    private static long readBalance(Api api, Object profile) {
        long value = (long) invoke(api.balance(), profile);
        if (value < 0 || value > MAX_CENTS) throw unavailable();
        return value;
    }

    /**
     * A null player, or a player with no server, fails the same way as a call from the wrong
     * thread.
     */
    private static void requireThread(ServerPlayer player) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw new IllegalStateException("Market wallets require the server thread.");
        }
    }

    /**
     * Double-checked lazy resolution: the fast path reads the volatile field once, and the lock
     * keeps resolve from running twice at the same time. A failed resolve throws, leaves resolved
     * null, and is tried again on the next call.
     */
    private static Api api() {
        if (!loaded()) throw unavailable();
        Api value = resolved;
        if (value != null) return value;
        synchronized (ChroniclesBridge.class) {
            if (resolved == null) resolved = resolve();
            return resolved;
        }
    }

    /**
     * Loads classes through this class's loader and checks the shape relied on later: PROFILE must
     * be a Supplier yielding an AttachmentType, both bounds must agree, the profile must be a
     * record and each method must have the expected return type. Any mismatch throws before
     * anything is cached.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private static Api resolve() {
        try {
            ClassLoader loader = ChroniclesBridge.class.getClassLoader();
            Class<?> profile = Class.forName("pt.cronicasrp.domain.CharacterProfile", true, loader);
            Class<?> attachments = Class.forName("pt.cronicasrp.ModAttachments", true, loader);
            Class<?> money = Class.forName("pt.cronicasrp.domain.Money", true, loader);
            Class<?> network = Class.forName("pt.cronicasrp.network.ProfileNetwork", true, loader);
            Class<?> packets = Class.forName("pt.cronicasrp.network.ProfilePackets", true, loader);
            Object supplier = attachments.getField("PROFILE").get(null);
            if (!(supplier instanceof Supplier<?> factory)
                    || !(factory.get() instanceof AttachmentType<?> attachment)
                    || money.getField("MAX_CENTS").getLong(null) != MAX_CENTS
                    || !profile.isRecord()) throw unavailable();
            Method created = profile.getMethod("created");
            Method balance = profile.getMethod("balance");
            Method withBalance = profile.getMethod("withBalance", long.class);
            Method send = network.getMethod("send", ServerPlayer.class, int.class, String.class);
            if (created.getReturnType() != boolean.class || balance.getReturnType() != long.class
                    || withBalance.getReturnType() != profile || send.getReturnType() != void.class) throw unavailable();
            // Accessors of every component except balance, used by change to prove that only the
            // balance moved.
            List<Method> stable = new ArrayList<>();
            for (RecordComponent field : profile.getRecordComponents()) {
                if (!field.getName().equals("balance")) stable.add(field.getAccessor());
            }
            return new Api((AttachmentType<Object>) attachment, profile, created, balance,
                    withBalance, send, packets.getField("SYNC").getInt(null), List.copyOf(stable));
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("gui.dorlevia.chronicles_unavailable", failure);
        }
    }

    /**
     * Unwraps InvocationTargetException so the reported cause is what the target method threw;
     * every reflection failure becomes the same unavailable exception.
     */
    private static Object invoke(Method method, Object receiver, Object... arguments) {
        try { return method.invoke(receiver, arguments); }
        catch (InvocationTargetException failure) {
            throw new IllegalStateException("gui.dorlevia.chronicles_unavailable", failure.getCause());
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("gui.dorlevia.chronicles_unavailable", failure);
        }
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException("gui.dorlevia.chronicles_unavailable");
    }

    /**
     * Resolved handles; stableFields is an unmodifiable copy.
     */
    private record Api(AttachmentType<Object> attachment, Class<?> profileClass, Method created,
                       Method balance, Method withBalance, Method send, int sync,
                       List<Method> stableFields) {}
}
