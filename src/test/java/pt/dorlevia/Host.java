package pt.dorlevia;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import pt.dorlevia.block.BlockRegistry;
import pt.dorlevia.data.MarketData;
import pt.dorlevia.domain.MarketLedger;
import pt.dorlevia.domain.Stall;
import standin.Start;

/** A started server with a stone floor: a stall placed by a player at z 3 looking north stands on x 0..1, y 65..66, z 0. */
final class Host {
    static final BlockPos BASE = new BlockPos(0, 65, 0);
    final MinecraftServer server;
    final ServerLevel level;

    Host(Path world) throws ReflectiveOperationException {
        server = Start.startServer(world);
        level = server.overworld();
        for (int x = -2; x <= 3; x++) for (int z = -2; z <= 4; z++) level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), 3);
    }

    ServerPlayer player(String name) {
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(0.5, 65, 3.5);
        player.setYRot(180);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The player uses a stall item on the top face of the floor below pos. */
    InteractionResult place(ServerPlayer player, BlockPos pos) {
        ItemStack stack = new ItemStack(BlockRegistry.CRIMSON_STALL_ITEM.get());
        BlockPos floor = pos.below();
        return ((BlockItem) stack.getItem()).place(new BlockPlaceContext(level, player, stack,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
    }

    /** The player uses the upper part of the stall, with its client connected; the screen that opened, if any. */
    Screen open(ServerPlayer player) {
        PacketDistributor.connect(player);
        level.getBlockState(BASE.above()).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(BASE.above()), Direction.SOUTH, BASE.above(), false));
        return Minecraft.getInstance().screen;
    }

    /** The text the open screen draws. */
    static String shown() {
        GuiGraphics graphics = new GuiGraphics();
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        return String.join("\n", graphics.strings);
    }

    Stall stall() {
        return MarketData.get(server).ledger.at("minecraft:overworld", BASE.asLong()).orElse(null);
    }

    /** Changes the ledger as a market operation does: on a copy that replaces it. */
    void edit(Consumer<MarketLedger> change) {
        MarketData data = MarketData.get(server);
        MarketLedger next = data.ledger.copy();
        change.accept(next);
        data.replace(next);
    }
}
