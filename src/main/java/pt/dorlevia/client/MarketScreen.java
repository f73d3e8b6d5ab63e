/*
 * Shows a market stall to the player and lets them act on it, with every value read from JSON
 * objects that the server pushes. receive parses each update on the client thread and then opens,
 * updates or closes the screen. accept swaps in the new state, keeps any drafts the user has not
 * edited in step with it, and rebuilds the widgets. init lays out a scrollable body of slot cards
 * and detail controls, with one layout for the stall owner and another for buyers; positionBody
 * moves each body widget by the scroll offset and hides it if it is not fully visible. Actions
 * send an operation name and a payload through requestSender and set waiting, which blocks further
 * requests until the next update arrives or a tick timeout passes.
 */
package pt.dorlevia.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.dorlevia.domain.Listing;
import pt.dorlevia.domain.SaleAmounts;
import pt.dorlevia.domain.Stall;
import pt.dorlevia.network.MarketNetwork;

public final class MarketScreen extends Screen {
    /**
     * Colours are ARGB ints with a fully opaque alpha byte, in the form GuiGraphics.fill and
     * drawString take.
     */
    private static final int INK = 0xFF352B22, MUTED = 0xFF78684E, GOLD = 0xFFB39454, PAPER = 0xFFE9DCBA, LIGHT = 0xFFF8EDD2, GREEN = 0xFF3C5B42, RED = 0xFF8D443C, WOOD = 0xFF443225;
    /**
     * In CHRONICLES mode prices are handled in cents, so this cap applies to the cent amount, not
     * to the whole units the user types.
     */
    private static final long MAX_PRICE = Listing.MAX_UNIT_PRICE;
    /**
     * Maps each scrollable widget to its unscrolled y offset from bodyTop; widgets missing from
     * this map, here only the close button, are fixed and get separate render and click handling.
     */
    private final Map<AbstractWidget, Integer> bodyWidgets = new HashMap<>();
    /**
     * Indexed by slot number; null means the latest state held no entry for that slot, and
     * listingItems holds ItemStack.EMPTY wherever the item id could not be resolved.
     */
    private final JsonObject[] listings = new JsonObject[Listing.SLOT_COUNT];
    private final ItemStack[] listingItems = new ItemStack[Listing.SLOT_COUNT];
    /**
     * Every outgoing operation, including refresh and close, goes through this one sender.
     */
    private BiConsumer<String, JsonObject> requestSender = MarketNetwork::send;
    /**
     * Latest server object; owner, currency, balance, listings and the rest are all read from it
     * on demand, so replacing it changes every derived value at once.
     */
    private JsonObject state;
    private AbstractButton configureButton, stockButton, withdrawButton, buyButton, claimButton, renameButton;
    private EditBox priceInput, quantityInput, titleInput;
    /**
     * selectedSlot starts at 0; x, y, w and h are the panel rectangle in screen pixels, scroll is
     * a pixel offset into the body, and ticks and waitingTicks count client ticks.
     */
    private int selectedSlot, x, y, w, h, bodyTop, bodyBottom, scroll, contentHeight, ticks, waitingTicks;
    /**
     * Set by init: gridLeft and detailLeft are absolute x positions, while gridTop, detailTop and
     * the other *Y values are offsets from bodyTop before scrolling.
     */
    private int gridLeft, gridWidth, gridTop, gridColumns, gridRows, cardWidth, cardHeight, detailLeft, detailWidth, detailTop, quantityY, priceY, sampleY, renameY, claimY;
    /**
     * The drafts hold edit box text across rebuilds, because init creates new boxes from them;
     * notice holds a translation key, not display text.
     */
    private String priceDraft = "", quantityDraft = "1", titleDraft, notice = "";
    /**
     * building makes updateActions return while init is still creating widgets, so it never runs
     * against a half-built set of buttons.
     */
    private boolean waiting, building;
    /** Set when the screen closes with a request in flight, whose late reply must not reopen it. */
    private static boolean closedWhileWaiting;

    /**
     * Only receive creates screens; readListings must run before resetPriceDraft because unitPrice
     * reads the selected listing.
     */
    private MarketScreen(JsonObject data) {
        super(tr("title"));
        this.state = data;
        this.titleDraft = str(data, "title", "");
        this.notice = str(data, "message", "");
        readListings();
        resetPriceDraft();
    }

    /**
     * Input that is malformed or not a JSON object is dropped silently; all screen changes are
     * posted to the client thread with mc.execute.
     */
    public static void receive(String json) {
        JsonObject data;
        // Both the parse error and the non-object case surface as RuntimeException subclasses, so
        // one catch covers both.
        try { data = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException ignored) { return; }
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The flag is consumed by the first reply processed after closing, so only that one
            // reply is kept from reopening the screen.
            boolean late = closedWhileWaiting;
            closedWhileWaiting = false;
            // A missing or non-boolean "open" reads as false, which closes an open market screen
            // and never opens one.
            if (!bool(data, "open")) { if (mc.screen instanceof MarketScreen) mc.setScreen(null); return; }
            if (mc.screen instanceof MarketScreen screen) screen.accept(data);
            else if (!late) mc.setScreen(new MarketScreen(data));
        });
    }

    // Applies a server update while keeping untouched drafts in sync and restoring the focused field after the rebuild.
    private void accept(JsonObject data) {
        boolean oldOwner = owner();
        // Focus is recorded as 1, 2 or 3 rather than as a reference, because rebuildWidgets
        // replaces the EditBox objects.
        int focusedField = priceInput != null && priceInput.isFocused() ? 1 : quantityInput != null && quantityInput.isFocused() ? 2 : titleInput != null && titleInput.isFocused() ? 3 : 0;
        String previousTitle = str(state, "title", "");
        // Computed before state is replaced because unitPrice reads the old state; e.g. an old
        // CHRONICLES price of 250 gives "2.50", and if priceDraft still equals that, the user has
        // not edited it and it follows the new price.
        String previousPrice = unitPrice() <= 0 ? "" : editPrice(unitPrice());
        boolean syncPrice = priceDraft.equals(previousPrice);
        String previousCurrency = str(state, "currency", "");
        // The title draft follows the server only if it still matches the old server title, so a
        // half-typed name survives the update.
        if (titleDraft.equals(previousTitle)) titleDraft = str(data, "title", "");
        state = data;
        readListings();
        // A currency change always resets the draft, because the price text format switches
        // between decimal cents and whole units.
        if (syncPrice || !previousCurrency.equals(str(data, "currency", ""))) resetPriceDraft();
        waiting = false;
        waitingTicks = 0;
        notice = str(data, "message", "");
        // Owner and buyer layouts differ in height, so the old offset is dropped; positionBody
        // clamps it anyway.
        if (oldOwner != owner()) scroll = 0;
        // rebuildWidgets clears the widget list and runs init again, which recreates every field
        // from the drafts updated above.
        rebuildWidgets();
        EditBox focused = focusedField == 1 ? priceInput : focusedField == 2 ? quantityInput : focusedField == 3 ? titleInput : null;
        // Focus is restored only if the recreated field is visible, meaning scrolled fully into
        // the body.
        if (focused != null && focused.visible) { setFocused(focused); focused.setFocused(true); }
    }

    /**
     * All translation keys share the "gui.dorlevia." prefix.
     */
    private static Component tr(String key, Object... args) { return Component.translatable("gui.dorlevia." + key, args); }
    private static String text(String key, Object... args) { return tr(key, args).getString(); }
    /**
     * These readers turn missing or wrongly typed fields into the fallback, 0 or false, so a
     * malformed update degrades to defaults instead of throwing during rendering.
     */
    private static String str(JsonObject d, String key, String fallback) { try { return d.has(key) && !d.get(key).isJsonNull() ? d.get(key).getAsString() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static long number(JsonObject d, String key) { try { return d.has(key) ? d.get(key).getAsLong() : 0L; } catch (RuntimeException ignored) { return 0L; } }
    private static boolean bool(JsonObject d, String key) { try { return d.has(key) && d.get(key).getAsBoolean(); } catch (RuntimeException ignored) { return false; } }
    private boolean owner() { return bool(state, "owner"); }
    private boolean treasuryAvailable() { return bool(state, "treasuryAvailable"); }
    /**
     * The long is cast to int, so only values in int range survive intact.
     */
    private int marketTaxBasisPoints() { return (int) number(state, "marketTaxBasisPoints"); }
    /**
     * Converts basis points to a percent string by scaling by two decimals: 250 gives 2.50, shown
     * as "2.5", and 1000 gives "10" because toPlainString avoids exponent notation after
     * stripping.
     */
    private String taxPercent() { return BigDecimal.valueOf(marketTaxBasisPoints(), 2).stripTrailingZeros().toPlainString(); }

    /**
     * Null, shown as "—" and disabling the buy button, when the treasury is unavailable, the total
     * is not positive or the quote throws.
     */
    private SaleAmounts saleQuote() {
        if (!treasuryAvailable() || total() <= 0) return null;
        try { return SaleAmounts.quote(total(), marketTaxBasisPoints()); } catch (RuntimeException ignored) { return null; }
    }

    /**
     * "CHRONICLES" amounts are in cents and "EMERALD" amounts are whole units; any other currency
     * value counts as unknown.
     */
    private boolean chronicles() { return "CHRONICLES".equals(str(state, "currency", "")); }
    private boolean knownCurrency() { return chronicles() || "EMERALD".equals(str(state, "currency", "")); }
    /**
     * An EMERALD wallet is always usable, while a CHRONICLES wallet also needs the server's
     * chroniclesAvailable flag.
     */
    private boolean walletAvailable() { return knownCurrency() && (!chronicles() || bool(state, "chroniclesAvailable")); }
    private JsonObject selected() { return listings[selectedSlot]; }
    /**
     * A slot counts as configured only when it has an entry and its item id resolves to a
     * registered item.
     */
    private boolean configured() { return selected() != null && !listingItems[selectedSlot].isEmpty(); }
    private ItemStack sample() { return item(str(state, "sample", "")); }
    /**
     * Unconfigured slots report stock and price 0, which resetPriceDraft turns into an empty
     * draft.
     */
    private int stock() { return configured() ? (int) number(selected(), "stock") : 0; }
    private long unitPrice() { return configured() ? number(selected(), "price") : 0L; }

    /**
     * Both arrays are cleared first, so slots missing from an update become empty; non-object
     * entries and out-of-range slots are skipped, an entry without "slot" lands in slot 0, and a
     * later entry for the same slot wins.
     */
    private void readListings() {
        for (int i = 0; i < listings.length; i++) { listings[i] = null; listingItems[i] = ItemStack.EMPTY; }
        if (!state.has("listings") || !state.get("listings").isJsonArray()) return;
        for (JsonElement value : state.getAsJsonArray("listings")) {
            if (!value.isJsonObject()) continue;
            JsonObject entry = value.getAsJsonObject();
            long slot = number(entry, "slot");
            if (slot < 0 || slot >= listings.length) continue;
            listings[(int) slot] = entry;
            listingItems[(int) slot] = item(str(entry, "item", ""));
        }
    }

    /**
     * Returns EMPTY for an unparseable or unregistered id instead of throwing, so unknown items
     * simply show as unconfigured.
     */
    private static ItemStack item(String id) {
        try { ResourceLocation key = ResourceLocation.tryParse(id); return key == null || !BuiltInRegistries.ITEM.containsKey(key) ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(key)); }
        catch (RuntimeException ignored) { return ItemStack.EMPTY; }
    }

    @Override
    protected void init() {
        // init runs on open, on resize and through rebuildWidgets; every widget reference is
        // cleared because the old widgets are discarded.
        building = true;
        bodyWidgets.clear();
        renameButton = claimButton = buyButton = withdrawButton = stockButton = configureButton = null;
        titleInput = quantityInput = priceInput = null;
        // The panel is capped at 680 by 444 pixels and keeps a 6-pixel margin on each side of
        // smaller windows.
        w = Math.min(680, width - 12);
        h = Math.min(444, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // The body lies between a 58-pixel header and a 47-pixel footer.
        bodyTop = y + 58;
        bodyBottom = y + h - 47;
        int inner = w - 36;
        // Wide panels put a fixed 2 by 4 card grid on the left and details on the right; e.g. w =
        // 680 gives inner 644, gridWidth min(264, 313) = 264 and detailWidth 644 - 264 - 18 = 362.
        boolean wide = w >= 500;
        gridLeft = x + 18;
        gridTop = 17;
        cardHeight = wide ? 48 : 46;
        if (wide) {
            gridWidth = Math.min(264, (inner - 18) / 2);
            gridColumns = 2;
            gridRows = 4;
            detailLeft = gridLeft + gridWidth + 18;
            detailWidth = inner - gridWidth - 18;
            detailTop = 0;
        } else {
            gridWidth = inner;
            // Narrow panels use the full width for the grid, with 4 columns when inner is at least
            // 244, and place the details below the grid rows plus an 11-pixel gap.
            gridColumns = inner >= 244 ? 4 : 2;
            gridRows = Listing.SLOT_COUNT / gridColumns;
            detailLeft = gridLeft;
            detailWidth = inner;
            detailTop = gridTop + gridRows * (cardHeight + 5) + 11;
        }
        // Removes the 5-pixel gaps between columns before dividing; e.g. 264 with 2 columns gives
        // (264 - 5) / 2 = 129.
        cardWidth = (gridWidth - (gridColumns - 1) * 5) / gridColumns;
        for (int slot = 0; slot < Listing.SLOT_COUNT; slot++) {
            // Each lambda needs its own effectively final copy of the loop index.
            int chosen = slot;
            int bx = gridLeft + slot % gridColumns * (cardWidth + 5);
            int by = gridTop + slot / gridColumns * (cardHeight + 5);
            // The absolute y given here is only a starting value; positionBody sets the real
            // scrolled position.
            AbstractButton card = new AbstractButton(bx, bodyTop + by, cardWidth, cardHeight, tr("offer_number", slot + 1)) {
                @Override public void onPress() { select(chosen); }
                @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
                @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) { renderOffer(g, this, chosen); }
            };
            body(card, by);
        }
        quantityY = detailTop + 87;
        // The length of 4 matches parseQuantity's own limit of 4 characters.
        quantityInput = field(detailLeft + detailWidth - 75, quantityY + 12, 75, quantityDraft, "quantity", 4);
        quantityInput.setResponder(value -> { quantityDraft = value; updateActions(); });
        // init branches on owner(), so a change of owner needs a rebuild, which accept performs.
        if (owner()) {
            int actionY = quantityY + 84;
            int half = (detailWidth - 5) / 2;
            stockButton = bodyButton(detailLeft, actionY, half, "stock", () -> quantityAction("stock"));
            withdrawButton = bodyButton(detailLeft + half + 5, actionY, detailWidth - half - 5, "withdraw", () -> quantityAction("withdraw"));
            priceY = actionY + 30;
            // The limit of 16 matches parsePrice's own length limit.
            priceInput = field(detailLeft + detailWidth - 112, priceY + 12, 112, priceDraft, "price_per_item", 16);
            priceInput.setResponder(value -> { priceDraft = value; updateActions(); });
            configureButton = bodyButton(detailLeft, priceY + 39, detailWidth, "configure", this::configure);
            sampleY = priceY + 68;
            renameY = sampleY + 40;
            titleInput = field(detailLeft, renameY + 12, detailWidth - 64, titleDraft, "stall_name", Stall.TITLE_LIMIT);
            titleInput.setResponder(value -> { titleDraft = value; updateActions(); });
            renameButton = bodyButton(detailLeft + detailWidth - 59, renameY + 11, 59, "save_name", this::rename);
            claimY = renameY + 44;
            claimButton = bodyButton(detailLeft, claimY + 14, detailWidth, "claim", () -> request("claim", new JsonObject()));
            // The body height is the taller of the card grid and the detail column; in the narrow
            // layout the details sit below the grid, so their end dominates.
            contentHeight = Math.max(gridTop + gridRows * (cardHeight + 5), claimY + 49);
        } else {
            buyButton = bodyButton(detailLeft, quantityY + 84, detailWidth, "buy", () -> quantityAction("buy"));
            contentHeight = Math.max(gridTop + gridRows * (cardHeight + 5), quantityY + 170);
        }
        // Added without body(), so the close button stays fixed and is drawn and clicked outside
        // the scroll logic.
        addRenderableWidget(button(x + w - 94, y + h - 30, 78, "close", this::onClose));
        // building is cleared before positionBody and updateActions so that both see the full
        // widget set.
        building = false;
        positionBody();
        updateActions();
    }

    /**
     * fy is a body-relative offset; the box is inset 5 pixels horizontally and 6 vertically inside
     * the frame that fieldBackground draws.
     */
    private EditBox field(int fx, int fy, int fw, String initial, String label, int maxLength) {
        EditBox box = new EditBox(font, fx + 5, bodyTop + fy + 6, fw - 10, 12, tr(label));
        box.setBordered(false);
        box.setTextColor(INK);
        box.setTextColorUneditable(MUTED);
        box.setMaxLength(maxLength);
        // The value is set after the length cap so it is truncated to it, and before any responder
        // is attached so it does not fire a draft update.
        box.setValue(initial);
        return body(box, fy + 6);
    }

    // Registers a widget that scrolls with the body; relativeY is its offset from the body top.
    private <T extends AbstractWidget> T body(T widget, int relativeY) { bodyWidgets.put(widget, relativeY); return addRenderableWidget(widget); }
    /**
     * relativeY becomes an absolute y for construction; positionBody then overwrites it with the
     * scrolled position.
     */
    private AbstractButton bodyButton(int bx, int relativeY, int bw, String key, Runnable action) { return body(button(bx, bodyTop + relativeY, bw, key, action), relativeY); }

    private void positionBody() {
        // Clamps scroll to the range 0 to contentHeight minus the viewport; e.g. contentHeight 500
        // with a 339-pixel viewport allows at most 161.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - (bodyBottom - bodyTop))));
        for (var entry : bodyWidgets.entrySet()) {
            AbstractWidget widget = entry.getKey();
            widget.setY(bodyTop + entry.getValue() - scroll);
            // Widgets that would be cut by either body edge are hidden entirely rather than
            // clipped, and hidden widgets neither render nor take clicks.
            widget.visible = widget.getY() >= bodyTop && widget.getY() + widget.getHeight() <= bodyBottom;
        }
    }

    /**
     * Selecting a slot discards any typed price in favour of that slot's price; setValue fires the
     * price responder, which stores the same draft and refreshes the buttons.
     */
    private void select(int slot) {
        selectedSlot = slot;
        resetPriceDraft();
        if (priceInput != null) priceInput.setValue(priceDraft);
        updateActions();
    }

    private void resetPriceDraft() { priceDraft = unitPrice() <= 0 ? "" : editPrice(unitPrice()); }
    /**
     * CHRONICLES prices are in cents, so 1250 becomes "12.50"; EMERALD prices are shown as stored,
     * e.g. 7 as "7".
     */
    private String editPrice(long price) { return chronicles() ? price / 100 + "." + twoDigits(price % 100) : Long.toString(price); }

    // With cents, accepts up to two decimals after '.' or ',' and returns the amount in cents.
    private static long parsePrice(String input, boolean cents) {
        // Every invalid input returns -1, so callers only need to test for a positive result.
        if (input == null) return -1L;
        String value = input.strip();
        if (value.isEmpty() || value.length() > 16) return -1L;
        long whole = 0L, fraction = 0L;
        int fractionDigits = -1;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '.' || c == ',') {
                // A separator is rejected in EMERALD mode, when it appears a second time, or when
                // it is the first character.
                if (!cents || fractionDigits >= 0 || i == 0) return -1L;
                fractionDigits = 0;
                continue;
            }
            if (c < '0' || c > '9') return -1L;
            if (fractionDigits >= 0) {
                // A third decimal digit rejects the whole input instead of rounding it.
                if (++fractionDigits > 2) return -1L;
                fraction = fraction * 10 + c - '0';
            } else {
                whole = whole * 10 + c - '0';
                // The whole part is checked against the cap as it grows, so a long digit run is
                // rejected before the final range check.
                if (whole > MAX_PRICE) return -1L;
            }
        }
        // A trailing separator with no digits after it, such as "3,", is rejected.
        if (fractionDigits == 0) return -1L;
        // A single decimal digit means tenths: "2.5" gives 2 * 100 + 50 = 250 cents.
        if (fractionDigits == 1) fraction *= 10;
        long result = cents ? whole * 100 + fraction : whole;
        // Zero is rejected as well, so "0.00" and "0" both return -1.
        return result < 1 || result > MAX_PRICE ? -1L : result;
    }

    private static int parseQuantity(String input) {
        // Input is not stripped, so spaces make it invalid; four digits allow at most 9999 before
        // the MAX_STOCK check.
        if (input == null || input.isEmpty() || input.length() > 4) return -1;
        int result = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c < '0' || c > '9') return -1;
            result = result * 10 + c - '0';
        }
        return result < 1 || result > Listing.MAX_STOCK ? -1 : result;
    }

    /**
     * Returns -1 when the slot is unconfigured, the quantity is invalid or the product overflows;
     * e.g. a price of 250 cents with quantity 3 gives 750.
     */
    private long total() {
        int quantity = parseQuantity(quantityDraft);
        if (!configured() || quantity < 0) return -1L;
        try { return Math.multiplyExact(unitPrice(), quantity); } catch (ArithmeticException ignored) { return -1L; }
    }

    private void updateActions() {
        // Recomputes every action button's active flag; it runs after each draft change,
        // selection, request, update and timeout.
        if (building) return;
        int quantity = parseQuantity(quantityDraft);
        boolean ready = !waiting;
        if (owner()) {
            // Returns when the state says owner but the widgets were built for a buyer, until the
            // rebuild in accept catches up.
            if (configureButton == null) return;
            ItemStack held = sample();
            boolean matches = configured() && !held.isEmpty() && ItemStack.isSameItem(listingItems[selectedSlot], held);
            // The slot's item can only be replaced while its stock is 0; with stock left, the held
            // sample must be the same item.
            configureButton.active = ready && knownCurrency() && !held.isEmpty() && parsePrice(priceDraft, chronicles()) > 0 && (stock() == 0 || matches);
            // Stocking may not push the slot's total past MAX_STOCK, and withdrawing may not
            // exceed the current stock.
            stockButton.active = ready && configured() && quantity > 0 && stock() + quantity <= Listing.MAX_STOCK;
            withdrawButton.active = ready && configured() && quantity > 0 && quantity <= stock();
            claimButton.active = ready && walletAvailable() && number(state, "earnings") > 0;
            // Renaming needs a valid title that, once stripped, differs from the current server
            // title.
            renameButton.active = ready && validTitle(titleDraft) && !titleDraft.strip().equals(str(state, "title", ""));
        } else if (buyButton != null) {
            // Buying also needs the total, in the currency's smallest unit, to be covered by the
            // reported balance.
            buyButton.active = ready && treasuryAvailable() && saleQuote() != null && walletAvailable() && quantity > 0 && quantity <= stock() && total() > 0 && total() <= number(state, "balance");
        }
    }

    /**
     * '§' is the Minecraft formatting prefix, so titles cannot carry formatting codes.
     */
    private static boolean validTitle(String title) { return title != null && !title.strip().isEmpty() && title.length() <= Stall.TITLE_LIMIT && title.chars().noneMatch(ch -> Character.isISOControl(ch) || ch == '§'); }

    /**
     * Rechecks the button state and the parsed price, then sends the slot and the price in the
     * smallest unit of the currency.
     */
    private void configure() {
        long price = parsePrice(priceDraft, chronicles());
        if (!owner() || configureButton == null || !configureButton.active || price < 1) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("slot", selectedSlot);
        payload.addProperty("price", price);
        request("configure", payload);
    }

    private void quantityAction(String operation) {
        int quantity = parseQuantity(quantityDraft);
        // Each operation is tied to its own button, so the same active rules that enable the
        // button also gate the request.
        AbstractButton target = switch (operation) { case "stock" -> stockButton; case "withdraw" -> withdrawButton; case "buy" -> buyButton; default -> null; };
        if (target == null || !target.active || quantity < 1) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("slot", selectedSlot);
        payload.addProperty("quantity", quantity);
        // A purchase also carries the unit price, item id and tax rate the buyer is looking at.
        if ("buy".equals(operation)) {
            payload.addProperty("price", unitPrice());
            payload.addProperty("item", str(selected(), "item", ""));
            payload.addProperty("marketTaxBasisPoints", marketTaxBasisPoints());
        }
        request(operation, payload);
    }

    private void rename() {
        if (!owner() || renameButton == null || !renameButton.active) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("title", titleDraft.strip());
        request("rename", payload);
    }

    /**
     * At most one request is in flight; waiting is cleared by the next accept or by the timeout in
     * tick.
     */
    private void request(String operation, JsonObject payload) {
        if (waiting) return;
        waiting = true;
        waitingTicks = 0;
        requestSender.accept(operation, payload);
        // Buttons are refreshed right after sending so they show as disabled while waiting.
        updateActions();
    }

    @Override
    public void tick() {
        super.tick();
        ticks++;
        // At 20 ticks per second, a request is given up after about 10 seconds; the notice holds
        // the full translation key because render translates it directly.
        if (waiting && ++waitingTicks >= 200) { waiting = false; notice = "gui.dorlevia.wait_timeout"; updateActions(); }
        // A refresh is requested about every 5 seconds, but only while nothing is in flight, and
        // it sets waiting like any other request.
        if (ticks % 100 == 0 && !waiting) request("refresh", new JsonObject());
    }

    @Override
    public void onClose() { closedWhileWaiting = waiting; requestSender.accept("close", new JsonObject()); super.onClose(); }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * render paints its own dimmed backdrop and frame, so the default background is suppressed.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The layers are painted back to front: dimmed backdrop, offset shadow, wood with grain
        // lines, gold border and paper.
        g.fill(0, 0, width, height, 0xD218211B);
        g.fill(x + 3, y + 4, x + w + 3, y + h + 4, 0x90000000);
        g.fill(x, y, x + w, y + h, WOOD);
        for (int line = 6; line < h; line += 14) g.fill(x + 2, y + line, x + w - 2, y + line + 1, 0xFF503A29);
        g.fill(x + 5, y + 5, x + w - 5, y + h - 5, GOLD);
        g.fill(x + 7, y + 7, x + w - 7, y + h - 7, PAPER);
        renderAwning(g);
        g.drawString(font, getTitle(), x + 19, y + 15, LIGHT, false);
        String badge = text(owner() ? "owner_mode" : "buyer_mode");
        g.drawString(font, badge, x + w - 19 - font.width(badge), y + 15, 0xFFE1D0A3, false);
        int balanceWidth = Math.min(w / 2 - 28, 220);
        String balance = text("wallet", walletAvailable() ? money(number(state, "balance")) : "—");
        g.drawString(font, fit(str(state, "title", ""), w - balanceWidth - 48), x + 19, y + 38, INK, false);
        g.drawString(font, fit(balance, balanceWidth), x + w - 19 - Math.min(balanceWidth, font.width(balance)), y + 38, GREEN, false);
        g.fill(x + 16, y + 51, x + w - 16, y + 52, GOLD);
        // The scissor clips the body text and the scrolled widgets drawn by super.render to the
        // body area.
        g.enableScissor(x + 12, bodyTop, x + w - 12, bodyBottom);
        renderBody(g);
        super.render(g, mouseX, mouseY, partialTick);
        g.disableScissor();
        // Fixed widgets are drawn again outside the scissor so they are not clipped.
        for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget && !bodyWidgets.containsKey(widget)) widget.render(g, mouseX, mouseY, partialTick);
        renderScroll(g);
        g.fill(x + 16, bodyBottom + 3, x + w - 16, bodyBottom + 4, GOLD);
        // Message priority: waiting first, then the server notice, then treasury or currency
        // problems, then a hint for the current mode.
        String message = waiting ? text("waiting") : !notice.isBlank() ? Component.translatable(notice).getString() : !treasuryAvailable() ? text("treasury_unavailable") : !knownCurrency() ? text("currency_unavailable") : text(owner() ? "owner_hint" : "buyer_hint");
        g.drawString(font, fit(message, w - 36), x + 18, y + h - 41, waiting ? MUTED : GREEN, false);
        g.drawString(font, tr(!knownCurrency() ? "currency_unavailable" : chronicles() ? "currency_chronicles" : "currency_emerald"), x + 18, y + h - 22, MUTED, false);
        // The hover check repeats the card position formula from init, minus the scroll, and only
        // runs while the pointer is inside the body.
        if (mouseY >= bodyTop && mouseY < bodyBottom) for (int i = 0; i < listingItems.length; i++) {
            if (listingItems[i].isEmpty()) continue;
            int bx = gridLeft + i % gridColumns * (cardWidth + 5), by = bodyTop + gridTop + i / gridColumns * (cardHeight + 5) - scroll;
            if (mouseX >= bx && mouseX < bx + cardWidth && mouseY >= by && mouseY < by + cardHeight) g.renderTooltip(font, listingItems[i], mouseX, mouseY);
        }
    }

    /**
     * Draws stripes 13 pixels wide every 30 pixels, with the last stripe clamped to the right
     * edge.
     */
    private void renderAwning(GuiGraphics g) {
        int left = x + 9, top = y + 9, right = x + w - 9;
        g.fill(left, top, right, top + 23, GREEN);
        for (int stripe = left; stripe < right; stripe += 30) {
            g.fill(stripe, top, Math.min(stripe + 13, right), top + 22, 0xFF45664A);
            g.fill(stripe, top + 20, Math.min(stripe + 13, right), top + 23, 0xFF314B37);
        }
        g.fill(left, top + 23, right, top + 24, GOLD);
    }

    /**
     * All y positions are offsets from bodyTop minus scroll, the same offsets the widgets use, so
     * the drawn text scrolls with them.
     */
    private void renderBody(GuiGraphics g) {
        int gy = bodyTop - scroll;
        g.drawString(font, tr("offers"), gridLeft, gy, MUTED, false);
        // The divider between grid and details is drawn only in the wide layout, where the details
        // sit to the right.
        if (w >= 500) g.fill(detailLeft - 10, gy, detailLeft - 9, gy + contentHeight - 10, 0xFFC9B88E);
        int dy = gy + detailTop;
        g.drawString(font, tr("offer_number", selectedSlot + 1), detailLeft, dy, MUTED, false);
        ItemStack selectedItem = listingItems[selectedSlot];
        g.fill(detailLeft, dy + 14, detailLeft + 24, dy + 38, LIGHT);
        g.fill(detailLeft, dy + 37, detailLeft + 24, dy + 38, GOLD);
        if (!selectedItem.isEmpty()) g.renderItem(selectedItem, detailLeft + 4, dy + 18); else drawPlus(g, detailLeft + 12, dy + 26, MUTED);
        String name = configured() ? selectedItem.getHoverName().getString() : text("empty_offer");
        g.drawString(font, fit(name, detailWidth - 32), detailLeft + 32, dy + 17, INK, false);
        g.drawString(font, tr("stock_count", stock()), detailLeft + 32, dy + 30, MUTED, false);
        g.drawString(font, fit(text("unit_price", configured() ? money(unitPrice()) : "—"), detailWidth), detailLeft, dy + 44, GREEN, false);
        g.drawString(font, fit(treasuryAvailable() ? text("market_tax_rate", taxPercent()) : text("treasury_unavailable_short"), detailWidth), detailLeft, dy + 59, treasuryAvailable() ? MUTED : RED, false);
        g.drawString(font, fit(text(chronicles() ? "tax_rounding_chronicles" : "tax_rounding_emerald"), detailWidth), detailLeft, dy + 72, MUTED, false);
        int qy = gy + quantityY;
        g.drawString(font, tr("quantity"), detailLeft, qy + 17, INK, false);
        fieldBackground(g, quantityInput);
        // The quote is computed once per frame and feeds both the tax line and the seller net
        // line.
        SaleAmounts quote = saleQuote();
        g.drawString(font, fit(text("total", total() > 0 ? money(total()) : "—"), detailWidth), detailLeft, qy + 35, GREEN, false);
        g.drawString(font, fit(text("tax_total", quote == null ? "—" : money(quote.tax())), detailWidth), detailLeft, qy + 49, MUTED, false);
        g.drawString(font, fit(text("seller_net", quote == null ? "—" : money(quote.net())), detailWidth), detailLeft, qy + 63, GREEN, false);
        if (owner()) {
            int py = gy + priceY;
            g.drawString(font, tr("price_per_item"), detailLeft, py, MUTED, false);
            g.drawString(font, tr(chronicles() ? "price_hint_chronicles" : "price_hint_emerald"), detailLeft, py + 17, MUTED, false);
            fieldBackground(g, priceInput);
            int sy = gy + sampleY;
            g.drawString(font, tr("held_sample"), detailLeft, sy, MUTED, false);
            ItemStack sample = sample();
            if (!sample.isEmpty()) g.renderItem(sample, detailLeft, sy + 12);
            g.drawString(font, fit(sample.isEmpty() ? text("hold_plain_item") : sample.getHoverName().getString(), detailWidth - 23), detailLeft + 23, sy + 16, sample.isEmpty() ? RED : INK, false);
            g.drawString(font, tr("stall_name"), detailLeft, gy + renameY, MUTED, false);
            fieldBackground(g, titleInput);
            g.drawString(font, fit(text("earnings", money(number(state, "earnings"))), detailWidth), detailLeft, gy + claimY, GREEN, false);
        } else {
            // Buyers see the first problem that applies, or the general explanation when the
            // purchase prerequisites are met.
            paragraph(g, text(!treasuryAvailable() ? "treasury_unavailable" : !knownCurrency() ? "currency_unavailable" : !walletAvailable() ? "chronicles_unavailable" : "buyer_explanation"), detailLeft, qy + 114, detailWidth, MUTED);
        }
    }

    /**
     * Card coordinates come from the widget itself, which positionBody has already moved;
     * configured repeats the configured() test for an arbitrary slot.
     */
    private void renderOffer(GuiGraphics g, AbstractButton card, int slot) {
        int bx = card.getX(), by = card.getY(), cw = card.getWidth(), ch = card.getHeight();
        boolean selected = selectedSlot == slot, configured = listings[slot] != null && !listingItems[slot].isEmpty();
        g.fill(bx, by, bx + cw, by + ch, selected ? GREEN : card.isHoveredOrFocused() ? GOLD : 0xFFC7B38C);
        g.fill(bx + 1, by + 1, bx + cw - 1, by + ch - 1, selected ? 0xFFF6E9C7 : 0xFFE1D2AA);
        g.fill(bx + 2, by + ch - 14, bx + cw - 2, by + ch - 2, selected ? 0xFFD8DDB9 : 0xFFD5C399);
        if (configured) {
            g.renderItem(listingItems[slot], bx + 5, by + 5);
            String name = listingItems[slot].getHoverName().getString();
            // Cards narrower than 95 pixels show only the stock count, without the item name.
            if (cw >= 95) { g.drawString(font, fit(name, cw - 29), bx + 26, by + 5, INK, false); g.drawString(font, tr("stock_short", number(listings[slot], "stock")), bx + 26, by + 17, MUTED, false); }
            else g.drawString(font, Long.toString(number(listings[slot], "stock")), bx + 25, by + 9, MUTED, false);
            long price = number(listings[slot], "price");
            // EMERALD prices get a small emerald icon scaled to 0.6 and a plain number; other
            // currencies go through money, which shows "—" when the currency is unknown.
            if (knownCurrency() && !chronicles()) {
                g.pose().pushPose(); g.pose().translate(bx + 4, by + ch - 13, 0); g.pose().scale(0.6F, 0.6F, 1F); g.renderItem(new ItemStack(Items.EMERALD), 0, 0); g.pose().popPose();
                g.drawString(font, fit(Long.toString(price), cw - 20), bx + 17, by + ch - 11, GREEN, false);
            } else g.drawString(font, fit(money(price), cw - 8), bx + 4, by + ch - 11, GREEN, false);
        } else {
            drawPlus(g, bx + cw / 2, by + 14, 0xFF9E8C6C);
            g.drawCenteredString(font, fit(text("empty_short"), cw - 8), bx + cw / 2, by + ch - 11, MUTED);
        }
        if (selected) {
            g.fill(bx, by, bx + 3, by + ch, GREEN);
            g.fill(bx + cw - 3, by, bx + cw, by + ch, GREEN);
        }
    }

    /**
     * Draws a one-pixel frame, green when focused and gold otherwise; box is null for price and
     * title fields in buyer mode.
     */
    private void fieldBackground(GuiGraphics g, EditBox box) {
        if (box == null) return;
        g.fill(box.getX() - 5, box.getY() - 6, box.getX() + box.getWidth() + 5, box.getY() + box.getHeight() + 4, box.isFocused() ? GREEN : GOLD);
        g.fill(box.getX() - 4, box.getY() - 5, box.getX() + box.getWidth() + 4, box.getY() + box.getHeight() + 3, LIGHT);
    }

    private void renderScroll(GuiGraphics g) {
        int viewport = bodyBottom - bodyTop, maximum = Math.max(0, contentHeight - viewport);
        if (maximum == 0) return;
        // The thumb is proportional with a minimum of 16 pixels; e.g. viewport 339 and content 500
        // give a thumb of 229, a maximum of 161, and at scroll 80 an offset of 110 * 80 / 161 =
        // 54.
        int thumb = Math.max(16, viewport * viewport / contentHeight);
        int ty = bodyTop + (viewport - thumb) * scroll / maximum;
        g.fill(x + w - 13, bodyTop, x + w - 12, bodyBottom, 0xFFC4B38A);
        g.fill(x + w - 14, ty, x + w - 11, ty + thumb, GOLD);
    }
    private static void drawPlus(GuiGraphics g, int px, int py, int color) { g.fill(px - 4, py - 1, px + 5, py + 1, color); g.fill(px - 1, py - 4, px + 1, py + 5, color); }
    /**
     * Wraps to at least 40 pixels of width and moves down 11 pixels per line.
     */
    private void paragraph(GuiGraphics g, String value, int px, int py, int available, int color) { for (FormattedCharSequence line : font.split(Component.literal(value), Math.max(40, available))) { g.drawString(font, line, px, py, color, false); py += 11; } }
    /**
     * Truncates with an ellipsis, keeping room for the ellipsis's own width.
     */
    private String fit(String value, int available) { return font.width(value) <= available ? value : font.plainSubstrByWidth(value, Math.max(0, available - font.width("…"))) + "…"; }
    private static String twoDigits(long value) { return value < 10 ? "0" + value : Long.toString(value); }
    /**
     * Negative amounts and an unknown currency show "—"; CHRONICLES passes whole units and two
     * cent digits, so 1205 gives 12 and "05".
     */
    private String money(long amount) { if (amount < 0 || !knownCurrency()) return "—"; return chronicles() ? text("euro_amount", amount / 100, twoDigits(amount % 100)) : text("emerald_amount", amount); }

    private AbstractButton button(int bx, int by, int bw, String key, Runnable action) {
        return new AbstractButton(bx, by, bw, 20, tr(key)) {
            // The active check here means a disabled button never runs its action, whatever path
            // presses it.
            @Override public void onPress() { if (active) action.run(); }
            @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
            @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHoveredOrFocused() && active ? 0xFFE0C780 : GOLD);
                g.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, active ? GREEN : 0xFFB8AA88);
                g.drawCenteredString(font, fit(getMessage().getString(), getWidth() - 8), getX() + getWidth() / 2, getY() + 6, active ? LIGHT : 0xFF766A51);
            }
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Each wheel notch scrolls 28 pixels, and wheel-up reduces the offset; positionBody clamps
        // the result.
        if (mouseX >= x && mouseX < x + w && mouseY >= bodyTop && mouseY < bodyBottom) { scroll -= (int) (vertical * 28); positionBody(); return true; }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    // Outside the scrolled body only the fixed widgets may receive clicks.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Inside the body, normal dispatch applies, and hidden body widgets ignore the click
        // because they are not visible.
        if (mouseY >= bodyTop && mouseY < bodyBottom) return super.mouseClicked(mouseX, mouseY, button);
        for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget && !bodyWidgets.containsKey(widget) && widget.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }
}
