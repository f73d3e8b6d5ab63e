// The start of the stand-in host: the part that NeoForge and the Minecraft server play in loading the mod.
// It makes a server and overworld in a world folder, loads DorleViaMod as NeoForge would, prints what was
// registered, then stops the server. Tests start the mod through the same code.
package standin;

import java.nio.file.Path;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

import pt.dorlevia.DorleViaMod;

public final class Start {
    private static boolean loaded;

    private Start() {}

    /** Once per run, as NeoForge does: reads @Mod, marks the mod loaded, constructs it, posts the mod bus events. */
    public static synchronized void loadMod() throws ReflectiveOperationException {
        if (loaded) return;
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Item bootstrap = Items.AIR; // registers the vanilla blocks and items
        ModList.get().setLoaded(DorleViaMod.class.getAnnotation(Mod.class).value(), true);
        IEventBus modBus = BusBuilder.builder().build();
        DorleViaMod.class.getConstructor(IEventBus.class).newInstance(modBus);
        modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB));
        modBus.post(new RegisterPayloadHandlersEvent());
        loaded = true;
    }

    /** A server on the world folder, with the mod loaded and the commands registered. */
    public static MinecraftServer startServer(Path world) throws ReflectiveOperationException {
        loadMod();
        MinecraftServer server = new MinecraftServer(world);
        server.overworld();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        return server;
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        MinecraftServer server = startServer(Path.of(args.length > 0 ? args[0] : "run/world"));
        System.out.println("Loaded mods: " + ModList.get().ids());
        System.out.println("Blocks: " + keys(BuiltInRegistries.BLOCK.keySet().stream().map(Object::toString)));
        System.out.println("Items: " + keys(BuiltInRegistries.ITEM.keySet().stream().map(Object::toString)));
        BuiltInRegistries.CREATIVE_MODE_TAB.keySet().forEach(key -> System.out.println("Creative tab " + key + " ("
                + BuiltInRegistries.CREATIVE_MODE_TAB.get(key).getDisplayName().getString() + "): " + keys(BuiltInRegistries.CREATIVE_MODE_TAB.get(key)
                .getDisplayItems().stream().map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))));
        PayloadRegistrar.REGISTERED.forEach((id, payload) -> System.out.println("Payload " + id + " version "
                + payload.version() + (payload.toServer() ? ", client to server" : ", server to client")));
        server.getCommands().getDispatcher().getRoot().forEach((name, node) -> System.out.println("Command /" + name + " "
                + String.join(" ", node.getChildren().keySet())));
        server.stopServer();
        System.out.println("Server stopped; world saved in " + server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
    }

    private static String keys(java.util.stream.Stream<String> keys) { return keys.collect(Collectors.joining(", ")); }
}
