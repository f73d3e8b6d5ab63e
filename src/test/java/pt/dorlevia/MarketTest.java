package pt.dorlevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;
import pt.dorlevia.api.MarketsApi;
import pt.dorlevia.client.MarketScreen;
import pt.dorlevia.domain.Currency;
import pt.dorlevia.domain.Listing;
import pt.dorlevia.domain.Stall;
import pt.dorlevia.network.MarketNetwork;
import pt.dorlevia.service.MarketService;

/** Jobs 5 to 12 and 14: a player opens a stall, and the market screen's requests cross the network to the service. */
class MarketTest {
    @TempDir Path world;
    Host host;
    ServerPlayer alice, bob;

    @BeforeEach
    void start() throws Exception {
        host = new Host(world);
        alice = host.player("Alice");
        bob = host.player("Bob");
        alice.getInventory().setItem(0, new ItemStack(Items.BREAD, 64));
        bob.getInventory().setItem(0, new ItemStack(Items.EMERALD, 64));
        Minecraft.getInstance().setScreen(null);
    }

    @AfterEach
    void stop() {
        host.server.stopServer();
        for (String mod : new String[] {"cronicasrp", "realmnotifications", MarketsApi.TREASURY_MOD_ID}) ModList.get().setLoaded(mod, false);
    }

    private Screen open(ServerPlayer player) { return host.open(player); }

    private AbstractWidget widget(String key, Object... args) {
        return Minecraft.getInstance().screen.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getKey().equals("gui.dorlevia." + key) && (args.length == 0 || Arrays.equals(args, w.getMessage().getArgs())))
                .findFirst().orElseThrow();
    }

    /** Scrolls the body until the widget shows, then clicks it; true when it was enabled. */
    private boolean click(String key, Object... args) {
        Screen screen = Minecraft.getInstance().screen;
        for (int notch = 0; notch < 20 && !widget(key, args).visible; notch++) screen.mouseScrolled(300, 200, 0, -1);
        AbstractWidget widget = widget(key, args);
        boolean active = widget.active;
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
        return active;
    }

    private void type(String label, String text) { ((EditBox) widget(label)).setValue(text); }

    private String shown() { return Host.shown(); }

    private long count(ServerPlayer player, Item item) {
        long total = 0;
        for (int slot = 0; slot < 36; slot++) if (player.getInventory().getItem(slot).is(item)) total += player.getInventory().getItem(slot).getCount();
        return total;
    }

    private Listing listing() { return host.stall().listing(0).orElse(null); }

    /** Alice places her stall and, through its screen, offers bread at the price and stocks it. */
    private void offer(String price, int stock) {
        host.place(alice, Host.BASE);
        open(alice);
        type("price_per_item", price);
        assertTrue(click("configure"));
        type("quantity", Integer.toString(stock));
        assertTrue(click("stock"));
    }

    private void buy(int quantity) {
        open(bob);
        type("quantity", Integer.toString(quantity));
        click("buy");
    }

    private String last(java.util.List<net.minecraft.network.chat.Component> messages) { return messages.get(messages.size() - 1).getKey(); }

    @Test
    void usingAPartOpensTheScreenInOwnerOrBuyerModeWithinRange() {
        host.place(alice, Host.BASE);
        assertInstanceOf(MarketScreen.class, open(alice));
        assertTrue(shown().contains("Owner"));
        assertTrue(open(bob) instanceof MarketScreen && shown().contains("Buyer"));
        bob.setPos(0.5, 65, 9.5);
        Minecraft.getInstance().setScreen(null);
        assertNull(open(bob));
        assertEquals("gui.dorlevia.stall_range", last(bob.chat));
    }

    @Test
    void ownerConfiguresTheHeldPlainItemAndAStockedSlotKeepsIt() {
        offer("5", 10);
        assertEquals(new Listing(0, "minecraft:bread", 10, 5), listing());
        alice.getInventory().setItem(0, new ItemStack(Items.APPLE, 5));
        open(alice);
        type("price_per_item", "7");
        assertFalse(click("configure"));
        MarketNetwork.send("configure", JsonParser.parseString("{\"slot\":0,\"price\":7}").getAsJsonObject());
        assertEquals(new Listing(0, "minecraft:bread", 10, 5), listing());
        alice.getInventory().setItem(0, new ItemStack(Items.WRITABLE_BOOK));
        open(alice);
        assertTrue(shown().contains("Hold a plain item to list it"));
        MarketNetwork.send("configure", JsonParser.parseString("{\"slot\":1,\"price\":7}").getAsJsonObject());
        assertTrue(shown().contains("Only plain items can be traded."));
        assertTrue(host.stall().listing(1).isEmpty());
    }

    @Test
    void stockAndWithdrawMoveItemsAllOrNothing() {
        offer("5", 10);
        assertEquals(54, count(alice, Items.BREAD));
        type("quantity", "4");
        assertTrue(click("withdraw"));
        assertEquals(6, listing().stock());
        assertEquals(58, count(alice, Items.BREAD));
        MarketNetwork.send("stock", JsonParser.parseString("{\"slot\":0,\"quantity\":59}").getAsJsonObject());
        assertTrue(shown().contains("You do not have those items."));
        assertEquals(58, count(alice, Items.BREAD));
        assertEquals(6, listing().stock());
        for (int slot = 0; slot < 36; slot++) alice.getInventory().setItem(slot, new ItemStack(Items.APPLE, 64));
        type("quantity", "1");
        click("withdraw");
        assertTrue(shown().contains("Your inventory is full."));
        assertEquals(6, listing().stock());
    }

    @Test
    void buyerPaysTheGrossReceivesTheGoodsAndBothAreNotified() {
        offer("5", 10);
        buy(3);
        assertEquals(49, count(bob, Items.EMERALD));
        assertEquals(3, count(bob, Items.BREAD));
        assertEquals(7, listing().stock());
        assertEquals(15, host.stall().earnings());
        assertTrue(shown().contains("Purchase complete."));
        assertEquals("notification.dorlevia.purchased", last(bob.chat));
        assertEquals("You bought 3 item.minecraft.bread for 15 emeralds.", bob.chat.get(bob.chat.size() - 1).getString());
        assertEquals("notification.dorlevia.sale_stored", last(alice.chat));
    }

    @Test
    void buyingFailsWithoutFundsOnAChangedOfferAndForTheOwner() {
        offer("5", 10);
        bob.getInventory().setItem(0, new ItemStack(Items.EMERALD, 14));
        open(bob);
        type("quantity", "3");
        assertFalse(click("buy"));
        JsonObject request = JsonParser.parseString("{\"slot\":0,\"quantity\":3,\"price\":5,\"item\":\"minecraft:bread\",\"marketTaxBasisPoints\":0}").getAsJsonObject();
        MarketNetwork.send("buy", request);
        assertTrue(shown().contains("You cannot afford this."));
        assertEquals(14, count(bob, Items.EMERALD));
        assertEquals(10, listing().stock());

        bob.getInventory().setItem(0, new ItemStack(Items.EMERALD, 64));
        open(bob);
        Stall stall = host.stall();
        host.edit(ledger -> ledger.configure(stall.id(), alice.getUUID(), 0, "minecraft:bread", 6));
        type("quantity", "3");
        assertTrue(click("buy"));
        assertTrue(shown().contains("The offer changed. Check it and try again."));
        assertEquals(64, count(bob, Items.EMERALD));
        assertEquals(10, listing().stock());

        open(alice);
        request.addProperty("price", 6);
        MarketNetwork.send("buy", request);
        assertTrue(shown().contains("Only the stall owner may do this."));
        assertEquals(10, listing().stock());
    }

    @Test
    void aTreasuryProviderTaxesSalesAndTheScreenQuotesIt() {
        MarketsApi.TreasuryProvider treasury = server -> 500;
        MarketsApi.registerTreasury(treasury);
        MarketsApi.registerTreasury(treasury);
        assertThrows(IllegalStateException.class, () -> MarketsApi.registerTreasury(server -> 0));
        offer("20", 10);
        open(bob);
        type("quantity", "3");
        String quote = shown();
        assertTrue(quote.contains("Total: 60 emeralds") && quote.contains("Tax: 3 emeralds") && quote.contains("Seller receives: 57 emeralds"), quote);
        assertTrue(click("buy"));
        assertEquals(4, count(bob, Items.EMERALD));
        assertEquals(57, host.stall().earnings());
        assertEquals(3, MarketsApi.taxBalance(host.server, "EMERALD"));
        assertThrows(IllegalStateException.class, () -> MarketsApi.treasuryDebit(host.server, server -> 500, "EMERALD", 1));
        assertThrows(IllegalStateException.class, () -> MarketsApi.treasuryDebit(host.server, treasury, "EMERALD", 4));
        assertEquals(2, MarketsApi.treasuryDebit(host.server, treasury, "EMERALD", 2));
        assertEquals(1, MarketsApi.taxBalance(host.server, "EMERALD"));
        assertThrows(IllegalStateException.class, () -> MarketsApi.unregisterTreasury(server -> 500));
        MarketsApi.unregisterTreasury(treasury);
        assertFalse(MarketsApi.treasuryAvailable());
    }

    @Test
    void salesFailWhenTheTreasuryIsLoadedWithoutAValidProvider() {
        offer("50", 10);
        ModList.get().setLoaded(MarketsApi.TREASURY_MOD_ID, true);
        open(bob);
        assertEquals("gui.dorlevia.treasury_unavailable", assertThrows(IllegalStateException.class, () -> MarketService.trustedBuy(bob, 0, 1)).getMessage());
        MarketsApi.registerTreasury(server -> 10_001);
        assertEquals("gui.dorlevia.treasury_unavailable", assertThrows(IllegalStateException.class, () -> MarketService.trustedBuy(bob, 0, 1)).getMessage());
        assertEquals(10, listing().stock());
        assertEquals(64, count(bob, Items.EMERALD));
        host.server.stopServer();
        assertFalse(MarketsApi.treasuryAvailable());
    }

    @Test
    void aChroniclesStallDebitsTheBuyersWalletAndCreditsTheOwnersClaim() {
        ModList.get().setLoaded("cronicasrp", true);
        ModList.get().setLoaded("realmnotifications", true);
        bob.setData(ModAttachments.PROFILE.get(), new CharacterProfile("Bob", true, 10_000));
        alice.setData(ModAttachments.PROFILE.get(), new CharacterProfile("Alice", true, 0));
        offer("12.50", 10);
        type("price_per_item", "12.505");
        assertFalse(widget("configure").active);
        assertEquals(Currency.CHRONICLES, host.stall().currency());
        assertEquals(1250, listing().unitPrice());
        buy(2);
        assertEquals(7_500, bob.getData(ModAttachments.PROFILE.get()).balance());
        assertEquals(7_500, pt.cronicasrp.network.ProfileNetwork.CLIENT.get(bob.getUUID()).balance());
        assertEquals("notification.dorlevia.purchased", pt.realmnotifications.api.NotificationsApi.received(bob.getUUID()).get(0).getKey());
        open(alice);
        assertTrue(shown().contains("Earnings: 25,00 €"));
        assertTrue(click("claim"));
        assertEquals(2_500, alice.getData(ModAttachments.PROFILE.get()).balance());
        assertEquals(0, host.stall().earnings());
    }

    @Test
    void claimingPaysEmeraldsUpToTheRoomAndKeepsTheRest() {
        offer("50", 10);
        for (int slot = 1; slot < 35; slot++) alice.getInventory().setItem(slot, new ItemStack(Items.APPLE, 64));
        alice.getInventory().setItem(35, new ItemStack(Items.EMERALD, 60));
        Stall stall = host.stall();
        host.edit(ledger -> ledger.purchase(stall.id(), bob.getUUID(), 0, 2, 0));
        open(alice);
        assertTrue(click("claim"));
        assertEquals(64, count(alice, Items.EMERALD));
        assertEquals(96, host.stall().earnings());
        assertTrue(shown().contains("Earnings claimed."));
        MarketNetwork.send("claim", new JsonObject());
        assertTrue(shown().contains("Your inventory is full."));
        assertEquals(96, host.stall().earnings());
    }

    @Test
    void ownerRenamesTheStall() {
        host.place(alice, Host.BASE);
        open(alice);
        type("stall_name", "Pão \u00a7a");
        assertFalse(click("save_name"));
        type("stall_name", "Pão da Alice");
        assertTrue(click("save_name"));
        assertEquals("Pão da Alice", host.stall().title());
        MarketNetwork.send("rename", JsonParser.parseString("{\"title\":\"\\u0007bell\"}").getAsJsonObject());
        assertTrue(shown().contains("Invalid request."));
        assertEquals("Pão da Alice", host.stall().title());
    }

    private void tick(int ticks) { for (int tick = 0; tick < ticks; tick++) Minecraft.getInstance().screen.tick(); }

    @Test
    void theScreenShowsOffersAndQuotesAndEnablesOnlyValidRequests() {
        offer("5", 10);
        assertEquals(8, Minecraft.getInstance().screen.children().stream()
                .filter(w -> "gui.dorlevia.offer_number".equals(((AbstractWidget) w).getMessage().getKey())).count());
        String owner = shown();
        assertTrue(owner.contains("Stock: 10") && owner.contains("Price per item: 5 emeralds") && owner.contains("Owner"), owner);
        for (String price : new String[] {"1.5", "0", "x", "1000000001"}) {
            type("price_per_item", price);
            assertFalse(widget("configure").active, price);
        }
        type("price_per_item", "3");
        assertTrue(widget("configure").active);
        for (String quantity : new String[] {"0", "4097", "-1"}) {
            type("quantity", quantity);
            assertFalse(widget("stock").active, quantity);
        }
        assertFalse(widget("claim").visible);
        Minecraft.getInstance().screen.mouseScrolled(300, 200, 0, -3);
        assertTrue(widget("claim").visible);

        open(bob);
        type("quantity", "11");
        assertFalse(widget("buy").active);
        type("quantity", "2");
        assertTrue(shown().contains("Total: 10 emeralds"));
        tick(50);
        PacketDistributor.connect(null);
        assertTrue(click("buy"));
        assertTrue(shown().contains("Waiting for the market..."));
        assertFalse(widget("buy").active);
        tick(199);
        assertTrue(shown().contains("Waiting for the market..."));
        tick(1);
        assertTrue(shown().contains("The market did not answer in time."));
        assertEquals(10, listing().stock());

        PacketDistributor.connect(bob);
        Stall stall = host.stall();
        host.edit(ledger -> ledger.rename(stall.id(), alice.getUUID(), "Padaria"));
        tick(50);
        assertTrue(shown().contains("Padaria"));
        click("close");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void sessionsEndOnCloseLogoutStopTimeRangeAndDimension() {
        host.place(alice, Host.BASE);
        open(alice);
        click("close");
        assertEquals("gui.dorlevia.session_expired", refusal(alice));
        open(alice);
        PacketDistributor.connect(null);
        tick(100);
        click("close");
        PacketDistributor.connect(alice);
        MarketService.action(alice, "refresh", "{}");
        assertNull(Minecraft.getInstance().screen);
        open(alice);
        host.server.getPlayerList().remove(alice);
        assertEquals("gui.dorlevia.session_expired", refusal(alice));
        host.server.getPlayerList().placeNewPlayer(alice);
        open(alice);
        host.level.setGameTime(6_000);
        tick(100);
        assertNull(Minecraft.getInstance().screen);
        assertEquals("gui.dorlevia.session_expired", last(alice.chat));
        open(alice);
        alice.setPos(0.5, 65, 12);
        tick(100);
        assertNull(Minecraft.getInstance().screen);
        assertEquals("gui.dorlevia.stall_range", last(alice.chat));
        alice.setPos(0.5, 65, 3.5);
        open(alice);
        alice.setServerLevel(host.server.getLevel(Level.NETHER));
        assertEquals("gui.dorlevia.session_expired", refusal(alice));
        alice.setServerLevel(host.level);
        open(alice);
        host.server.stopServer();
        assertEquals("gui.dorlevia.session_expired", refusal(alice));
    }

    /** The key that refuses the player's session, or null while it lives. */
    private String refusal(ServerPlayer player) {
        try {
            MarketService.requireSession(player);
            return null;
        } catch (IllegalStateException expired) {
            return expired.getMessage();
        }
    }

    @Test
    void requestsWithAnExtraOrAMissingFieldAreInvalid() {
        offer("5", 10);
        MarketNetwork.send("refresh", JsonParser.parseString("{\"slot\":0}").getAsJsonObject());
        assertTrue(shown().contains("Invalid request."));
        MarketNetwork.send("stock", JsonParser.parseString("{\"slot\":0}").getAsJsonObject());
        assertTrue(shown().contains("Invalid request."));
        assertEquals(10, listing().stock());
    }

    @Test
    void everyTextAndMessageShowsTranslated() {
        offer("5", 10);
        StringBuilder text = new StringBuilder(shown());
        buy(3);
        text.append(shown());
        bob.gameMode.destroyBlock(Host.BASE);
        bob.setPos(0.5, 65, 12);
        open(bob);
        for (ServerPlayer player : new ServerPlayer[] {alice, bob})
            for (var message : java.util.stream.Stream.concat(player.chat.stream(), player.actionBar.stream()).toList()) text.append(message.getString());
        assertTrue(text.toString().contains("Buyer") && text.toString().contains("Only the owner of an empty stall may break it."));
        assertFalse(text.toString().contains("gui.dorlevia.") || text.toString().contains("notification.dorlevia."), text.toString());
    }
}
