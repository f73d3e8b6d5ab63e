/*
 * Wires the market stall blocks into NeoForge and guards them on the server. The constructor
 * registers the blocks, items and creative tab on the mod bus, hooks up network registration, and
 * adds game-bus listeners. The break listener lets a stall be broken only when MarketService
 * approves it for the stall's anchor, and the explosion listener keeps stalls out of blast damage.
 * A command with permission level 2 hands out one of each stall item. Logout and server-stop
 * events are passed on to MarketService.
 */
package pt.dorlevia;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.dorlevia.block.BlockRegistry;
import pt.dorlevia.block.MarketStallBlock;
import pt.dorlevia.network.MarketNetwork;
import pt.dorlevia.service.MarketService;

@Mod("dorlevia")
public final class DorleViaMod {
	public static final String ID = "dorlevia";
	private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister
			.create(Registries.CREATIVE_MODE_TAB, ID);
	static {
		// The tab is queued on TABS in a static initializer, so it exists before the constructor
		// attaches TABS to the bus. The icon and contents suppliers call get() on the deferred
		// items only when the tab is built or shown, by which point the items are registered.
		TABS.register("realm_markets", () -> CreativeModeTab.builder()
				.title(Component.translatable("itemGroup.dorlevia"))
				.icon(() -> new ItemStack(BlockRegistry.CRIMSON_STALL_ITEM.get()))
				.displayItems((parameters, output) -> {
					output.accept(BlockRegistry.CRIMSON_STALL_ITEM.get());
					output.accept(BlockRegistry.SAGE_STALL_ITEM.get());
				})
				.build());
	}

	public DorleViaMod(IEventBus bus) {
		BlockRegistry.register(bus);
		TABS.register(bus);
		// MarketNetwork::register goes on the mod bus, while the listeners below go on the game
		// bus, NeoForge.EVENT_BUS.
		bus.addListener(MarketNetwork::register);
		NeoForge.EVENT_BUS.addListener(DorleViaMod::commands);
		NeoForge.EVENT_BUS.addListener(DorleViaMod::breakBlock);
		NeoForge.EVENT_BUS.addListener(DorleViaMod::explosion);
		NeoForge.EVENT_BUS.addListener(DorleViaMod::logout);
		NeoForge.EVENT_BUS.addListener(DorleViaMod::stopped);
	}

	private static void commands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("markets")
				.then(Commands.literal("stall").requires(source -> source.hasPermission(2))
						.executes(context -> {
							// getPlayerOrException makes the command fail for sources that are not
							// players, such as the server console.
							ServerPlayer player = context.getSource().getPlayerOrException();
							for (Item item : new Item[] {
									BlockRegistry.CRIMSON_STALL_ITEM.get(),
									BlockRegistry.SAGE_STALL_ITEM.get() }) {
								ItemStack stack = new ItemStack(item);
								// If the inventory has no room, the stack is dropped into the
								// world next to the player, so the item is not lost.
								if (!player.getInventory().add(stack)) {
									player.drop(stack, false);
								}
							}
							// Returns 1 as the success count, whether the items went into the
							// inventory or were dropped.
							return 1;
						})));
	}

	private static void breakBlock(BlockEvent.BreakEvent event) {
		if (!(event.getState().getBlock() instanceof MarketStallBlock block)) {
			return;
		}
		// Breaking is denied by default. A breaker that is not a ServerPlayer, or any failure in
		// the check, leaves permitted false, and the break is cancelled.
		boolean permitted = false;
		if (event.getPlayer() instanceof ServerPlayer player) {
			try {
				// Permission is checked against the position returned by block.anchor, not against
				// the broken position itself.
				permitted = MarketService.canBreak(player, block.anchor(event.getPos(), event.getState()));
			} catch (RuntimeException | LinkageError failure) {
				permitted = false;
			}
			if (!permitted) {
				// The true flag shows the denial on the action bar rather than in chat.
				player.displayClientMessage(
						Component.translatable("gui.dorlevia.break_denied"), true);
			}
		}
		if (!permitted) {
			event.setCanceled(true);
		}
	}

	private static void explosion(ExplosionEvent.Detonate event) {
		// Stall positions are taken out of the affected list, so those blocks stay intact while
		// the rest of the explosion goes ahead.
		event.getAffectedBlocks()
				.removeIf(pos -> event.getLevel().getBlockState(pos).getBlock() instanceof MarketStallBlock);
	}

	private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		MarketService.logout(event.getEntity().getUUID());
	}

	private static void stopped(ServerStoppedEvent event) {
		MarketService.stop(event.getServer());
	}
}
