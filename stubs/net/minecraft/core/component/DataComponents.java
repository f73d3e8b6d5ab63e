// Stand-in for Minecraft's DataComponents, which cannot be had here: the component types the mod checks.
package net.minecraft.core.component;

public final class DataComponents {
    /**
     * Every type here holds Object, while Minecraft gives each its own value type, such as
     * ItemContainerContents for CONTAINER.
     */
    public static final DataComponentType<Object> CONTAINER = new DataComponentType<>("container");
    public static final DataComponentType<Object> BUNDLE_CONTENTS = new DataComponentType<>("bundle_contents");
    public static final DataComponentType<Object> CONTAINER_LOOT = new DataComponentType<>("container_loot");
    public static final DataComponentType<Object> BLOCK_ENTITY_DATA = new DataComponentType<>("block_entity_data");
    public static final DataComponentType<Object> ENTITY_DATA = new DataComponentType<>("entity_data");
    public static final DataComponentType<Object> CHARGED_PROJECTILES = new DataComponentType<>("charged_projectiles");
    public static final DataComponentType<Object> WRITABLE_BOOK_CONTENT = new DataComponentType<>("writable_book_content");
    public static final DataComponentType<Object> WRITTEN_BOOK_CONTENT = new DataComponentType<>("written_book_content");

    private DataComponents() {}
}
