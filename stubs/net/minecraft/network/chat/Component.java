// Stand-in for Minecraft's chat Component, which cannot be had here.
// A translatable resolves through assets/<modid>/lang/en_us.json of every loaded mod.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.fml.ModList;

public final class Component {
    private static final Map<String, JsonObject> LANG = new ConcurrentHashMap<>();
    private final String key, text;
    private final Object[] args;

    private Component(String key, String text, Object[] args) { this.key = key; this.text = text; this.args = args; }

    public static Component translatable(String key, Object... args) { return new Component(key, null, args.clone()); }
    public static Component literal(String text) { return new Component(null, text, new Object[0]); }

    /** The translation key; null for a literal. */
    public String getKey() { return key; }
    public Object[] getArgs() { return args.clone(); }

    /** An unknown key shows itself. */
    public String getString() {
        if (key == null) return text;
        String pattern = null;
        for (String mod : ModList.get().ids()) {
            JsonObject lang = LANG.computeIfAbsent(mod, Component::load);
            if (lang.has(key)) { pattern = lang.get(key).getAsString(); break; }
        }
        if (pattern == null) return key;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try { return String.format(Locale.ROOT, pattern, shown); } catch (IllegalFormatException e) { return pattern; }
    }

    private static JsonObject load(String mod) {
        try (InputStream in = Component.class.getResourceAsStream("/assets/" + mod + "/lang/en_us.json")) {
            return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /**
     * Gives the resolved text, unlike Minecraft, whose components print a debug form of their
     * contents.
     */
    @Override public String toString() { return getString(); }
}
