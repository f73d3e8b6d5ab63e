/*
 * Declares deferred registers for two market stall blocks and their block items under the mod id.
 * Both variants share one set of block properties and use MarketStallBlock.StallItem as their
 * item. The register method attaches both registers to the mod event bus.
 */
package pt.dorlevia.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.dorlevia.DorleViaMod;

public final class BlockRegistry {
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister
			.createBlocks(DorleViaMod.ID);
	private static final DeferredRegister.Items ITEMS = DeferredRegister
			.createItems(DorleViaMod.ID);

	public static final DeferredBlock<MarketStallBlock> CRIMSON_STALL = BLOCKS
			.register("crimson_stall", () -> new MarketStallBlock(properties()));
	public static final DeferredBlock<MarketStallBlock> SAGE_STALL = BLOCKS
			.register("sage_stall", () -> new MarketStallBlock(properties()));
	/**
	 * The item suppliers call get() on the blocks. This works only because the game registers
	 * blocks before items.
	 */
	public static final DeferredItem<BlockItem> CRIMSON_STALL_ITEM = ITEMS.register(
			"crimson_stall", () -> new MarketStallBlock.StallItem(CRIMSON_STALL.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> SAGE_STALL_ITEM = ITEMS.register(
			"sage_stall", () -> new MarketStallBlock.StallItem(SAGE_STALL.get(), new Item.Properties()));

	private BlockRegistry() {}

	private static BlockBehaviour.Properties properties() {
		// Hardness 3 makes a stall about as hard to mine as wood, and resistance 3,600,000 makes
		// it practically blast-proof. PushReaction.BLOCK stops pistons from moving it, and
		// noOcclusion lets neighbouring faces render through it.
		return BlockBehaviour.Properties.of().strength(3.0F, 3_600_000.0F)
				.sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.BLOCK);
	}

	/**
	 * Must be called with the mod bus during mod construction, as the DorleViaMod constructor
	 * does, before the registry events fire.
	 */
	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
	}
}
