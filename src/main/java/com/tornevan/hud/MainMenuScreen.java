/*
 * The client's main menu: one button per page along the top, and below it the shown page as a
 * column of vanilla widgets bound to the ClientSettings fields that the client reads. The page shown
 * last is kept in ClientSettings.lastPage. Every change is written at once with ClientSettings.save().
 * Text rows use the mod's TextInputField; this screen focuses, draws and feeds them.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.platform.InputConstants;
import com.tornevan.auction.Auctions;
import com.tornevan.auction.Transactions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Settings menu with one page per feature group.
 */
public class MainMenuScreen extends Screen {
    /** The pages, in the order of their buttons along the top. */
    static final String[] PAGES = {"AUCTION", "THEME", "HUD", "SCOREBOARD", "CAMERA", "MUSIC", "STREAM",
            "WHEEL", "CAPES", "SKINS", "COSMETICS", "SKY", "DECOR", "LICENCE"};
    /**
     * Pixel sizes for the layout: every row is ROW_H tall with GAP between rows, columns are COL_W
     * wide and 8 px apart, and a text row gives its first LABEL_W pixels to the label and the rest
     * to the box.
     */
    private static final int ROW_H = 20, GAP = 2, COL_W = 200, LABEL_W = 80;

    /**
     * Character filters for text rows, checked one code point at a time before TextInputField
     * appends it. ANY turns away control characters below 32 and DEL (127) and lets every other
     * code point through.
     */
    private static final IntPredicate ANY = ch -> ch >= 32 && ch != 127;
    private static final IntPredicate DIGITS = ch -> ch >= '0' && ch <= '9';
    /**
     * The filters check single characters, not where they stand, so a minus sign or dot can be
     * typed anywhere; whether the whole string is a valid number is left to the row's setter when
     * it parses.
     */
    private static final IntPredicate SIGNED = ch -> DIGITS.test(ch) || ch == '-';
    private static final IntPredicate DECIMAL = ch -> DIGITS.test(ch) || ch == '.';
    /**
     * AMOUNT adds the suffix letters k, m and b in either case; the rows using it store the raw
     * string, so no parsing happens on this screen.
     */
    private static final IntPredicate AMOUNT = ch -> DECIMAL.test(ch) || "kmbKMB".indexOf(ch) >= 0;
    /**
     * Used by the accent hex row, whose six-character limit keeps any accepted value at or below
     * 0xFFFFFF.
     */
    private static final IntPredicate HEX = ch -> DIGITS.test(ch) || "abcdefABCDEF".indexOf(ch) >= 0;

    /** The text rows of the shown page, rebuilt with the widgets. */
    private final List<TextRow> textRows = new ArrayList<>();
    /**
     * The text row that receives typed characters and keys, or null when none does; it must belong
     * to the current textRows, so init clears it.
     */
    private TextRow focused;
    /** The staged cape picture the CAPES page was built with; a newly staged one rebuilds the page into its crop view. */
    private CapeManager.CapeEditor shownCrop;

    public MainMenuScreen() {
        super(Component.literal("tornevan"));
    }

    /**
     * Colour {@code index} (0..3, RGB without alpha) of theme preset {@code preset}; the presets are
     * the slots of {@link ClientSettings#customThemes}, and a preset past the last slot wraps around.
     */
    public static int presetColor(int preset, int index) {
        // floorMod keeps the slot in 0..length-1 even for negative values: with 4 slots, preset 5
        // gives slot 1 and preset -1 gives slot 3. The index is not wrapped.
        return ClientSettings.customThemes[Math.floorMod(preset, ClientSettings.customThemes.length)][index];
    }

    @Override
    protected void init() {
        // init runs when the screen opens and again on every rebuildWidgets, so the text rows and
        // focus from the previous build are dropped before new ones are added; otherwise stale
        // rows would still be drawn and hit-tested.
        textRows.clear();
        focused = null;
        // Page buttons, wrapping onto a new line when the screen is too narrow.
        int x = 4, y = 4;
        for (String page : PAGES) {
            int w = font.width(page) + 10;
            // The x > 4 test keeps at least one button per line even when it is wider than the
            // screen. With width 100, a button of width 50 at x = 60 ends past 96, so it moves to
            // x = 4 on the next line, 22 px lower.
            if (x > 4 && x + w > width - 4) {
                x = 4;
                y += ROW_H + GAP;
            }
            // Each button's lambda captures its own page name; pressing it stores that page,
            // saves, and rebuildWidgets runs init again to show it.
            Button b = addRenderableWidget(Button.builder(Component.literal(page), btn -> {
                ClientSettings.lastPage = page;
                ClientSettings.save();
                rebuildWidgets();
            }).bounds(x, y, w, ROW_H).build());
            // The shown page's button is disabled to mark it. If lastPage matches no page, every
            // button stays active and buildPage adds no rows.
            b.active = !page.equals(ClientSettings.lastPage);
            x += w + GAP;
        }
        // Rows are collected before any widget is made because place needs the total count to
        // split them into columns; layout starts 8 px below the last line of page buttons.
        Rows rows = new Rows();
        buildPage(ClientSettings.lastPage, rows);
        rows.place(y + ROW_H + 8);
    }

    /** The rows of each page. A page's action button is one line: {@code r.action("Label", () -> ...);}. */
    private void buildPage(String page, Rows r) {
        // Each case only registers rows; widgets are made later by Rows.place, and the suppliers
        // are read when a row is placed and again on each press.
        switch (page) {
            case "AUCTION" -> {
                r.toggle("Pay guard", () -> ClientSettings.payGuard, v -> ClientSettings.payGuard = v);
                r.text("Pay guard over", () -> ClientSettings.payGuardAmount, s -> ClientSettings.payGuardAmount = s, AMOUNT, 16);
                r.toggle("Hide small", () -> ClientSettings.hideSmall, v -> ClientSettings.hideSmall = v);
                r.text("Hide under", () -> ClientSettings.hideSmallStr, s -> ClientSettings.hideSmallStr = s, AMOUNT, 16);
                r.toggle("Win streak", () -> ClientSettings.winStreakOn, v -> ClientSettings.winStreakOn = v);
                // parseInt throws on empty text; nine digits at most (999999999) stays below
                // Integer.MAX_VALUE (2147483647), so a non-empty entry here always parses.
                r.text("Streak", () -> Integer.toString(ClientSettings.winStreak),
                        s -> ClientSettings.winStreak = Integer.parseInt(s), DIGITS, 9);
                r.text("Min bid", () -> ClientSettings.formMinBid, s -> ClientSettings.formMinBid = s, AMOUNT, 16);
                r.text("Timer s", () -> ClientSettings.formTimer, s -> ClientSettings.formTimer = s, DIGITS, 5);
                r.action("Start auction", Auctions::start);
                r.action("Cancel auction", Auctions::cancel);
                r.action("Reset session", Transactions::resetSession);
                r.action("Clear transactions", Transactions::clear);
            }
            case "THEME" -> {
                // Cycles through the theme slots; the label shows the slot's first colour, so a
                // slot holding 0x3DFFA0 reads "#3dffa0".
                r.cycle("Accent", () -> ClientSettings.preset, v -> ClientSettings.preset = v,
                        range(ClientSettings.customThemes.length), v -> String.format("#%06x", presetColor(v, 0)));
                // The slot is worked out once per build; changing Accent goes through change,
                // which rebuilds the page, so the hex row below is bound to the new slot.
                int slot = Math.floorMod(ClientSettings.preset, ClientSettings.customThemes.length);
                // Shown as six lowercase hex digits with leading zeros and read back in base 16;
                // empty text throws and the old colour is kept.
                r.text("Accent hex", () -> String.format("%06x", ClientSettings.customThemes[slot][0]),
                        s -> ClientSettings.customThemes[slot][0] = Integer.parseInt(s, 16), HEX, 6);
                r.toggle("Title scene", () -> ClientSettings.titleScene, v -> ClientSettings.titleScene = v);
                r.cycle("Scene", () -> ClientSettings.titlePlace, v -> ClientSettings.titlePlace = v,
                        range(TitleScreenRenderer.SCENES.length), v -> TitleScreenRenderer.SCENES[v].getDisplayName());
                r.text("UI font", () -> ClientSettings.font, s -> ClientSettings.font = s, ANY, 64);
                r.toggle("See-through GUI", () -> ClientSettings.seeThroughGui, v -> ClientSettings.seeThroughGui = v);
                r.action("Reset theme", ClientSettings::resetCore);
            }
            case "HUD" -> {
                r.toggle("Profit HUD", () -> ClientSettings.profitHud, v -> ClientSettings.profitHud = v);
                r.action("Move profit HUD", () -> minecraft.gui.setScreen(new HudEditScreen(this, ProfitHud.ELEMENT)));
                r.toggle("Stats HUD", () -> ClientSettings.statsHud, v -> ClientSettings.statsHud = v);
                r.toggle("Stats FPS", () -> ClientSettings.statsFps, v -> ClientSettings.statsFps = v);
                r.toggle("Stats ping", () -> ClientSettings.statsPing, v -> ClientSettings.statsPing = v);
                r.action("Move stats HUD", () -> minecraft.gui.setScreen(new HudEditScreen(this, PingFpsHud.ELEMENT)));
            }
            case "SCOREBOARD" -> {
                r.toggle("Donut", () -> ClientSettings.sbDonut, v -> ClientSettings.sbDonut = v);
                r.cycle("Background", () -> ClientSettings.sbBackground, v -> ClientSettings.sbBackground = v,
                        range(ThemeRegion.MODES.length), v -> ThemeRegion.MODES[v]);
                // Moves in steps of 0.1 between 0.5 and 1.5, rounded and clamped by snap.
                r.step("Scale", () -> ClientSettings.sbScale, v -> ClientSettings.sbScale = v, 0.5f, 1.5f, 0.1f);
                r.toggle("Rounded", () -> ClientSettings.sbRounded, v -> ClientSettings.sbRounded = v);
                r.toggle("Head", () -> ClientSettings.sbHead, v -> ClientSettings.sbHead = v);
                r.step("Hue", () -> ClientSettings.sbHue, v -> ClientSettings.sbHue = v, 0f, 1f, 0.05f);
                r.step("Opacity", () -> ClientSettings.sbOpacity, v -> ClientSettings.sbOpacity = v, 0f, 1f, 0.05f);
            }
            case "CAMERA" -> {
                r.toggle("Freelook", () -> ClientSettings.freelookEnabled, v -> ClientSettings.freelookEnabled = v);
                r.toggle("Freelook toggle", () -> ClientSettings.freelookToggle, v -> ClientSettings.freelookToggle = v);
                r.toggle("Freelook 3rd person", () -> ClientSettings.freelookThirdPerson, v -> ClientSettings.freelookThirdPerson = v);
                r.toggle("Zoom", () -> ClientSettings.zoomEnabled, v -> ClientSettings.zoomEnabled = v);
                r.toggle("Zoom toggle", () -> ClientSettings.zoomToggle, v -> ClientSettings.zoomToggle = v);
                // Float.parseFloat accepts "1." and ".5", but text with two dots such as "1.2.3"
                // throws and is not stored.
                r.text("Zoom amount", () -> Float.toString(ClientSettings.zoomAmount),
                        s -> ClientSettings.zoomAmount = Float.parseFloat(s), DECIMAL, 8);
                r.toggle("Zoom scroll", () -> ClientSettings.zoomScroll, v -> ClientSettings.zoomScroll = v);
                r.toggle("Zoom smooth", () -> ClientSettings.zoomSmooth, v -> ClientSettings.zoomSmooth = v);
                r.toggle("Zoom sound", () -> ClientSettings.zoomSound, v -> ClientSettings.zoomSound = v);
            }
            case "MUSIC" -> {
                r.toggle("Music", () -> ClientSettings.musicEnabled, v -> ClientSettings.musicEnabled = v);
                r.toggle("Music HUD", () -> ClientSettings.musicHud, v -> ClientSettings.musicHud = v);
                r.action("Move Now Playing card", () -> minecraft.gui.setScreen(new HudEditScreen(this, NowPlayingHud.LAYOUT)));
                r.action("Previous track", () -> NowPlayingMonitor.control("prev"));
                r.action("Play/pause", () -> NowPlayingMonitor.control("playpause"));
                r.action("Next track", () -> NowPlayingMonitor.control("next"));
                // SIGNED with seven characters leaves room for values from -999999 to 9999999.
                r.text("Lyrics offset ms", () -> Integer.toString(ClientSettings.lyricsOffset),
                        s -> ClientSettings.lyricsOffset = Integer.parseInt(s), SIGNED, 7);
                r.toggle("Sky lyrics", () -> ClientSettings.skyLyrics, v -> ClientSettings.skyLyrics = v);
                r.cycle("Lyrics color", () -> ClientSettings.lyricsColor, v -> ClientSettings.lyricsColor = v,
                        range(LyricWordRenderer.colorCount()), v -> String.format("#%06x", LyricWordRenderer.colorAt(v)));
                r.text("Lyrics size", () -> Float.toString(ClientSettings.lyricsSize),
                        s -> ClientSettings.lyricsSize = Float.parseFloat(s), DECIMAL, 8);
            }
            case "STREAM" -> {
                r.toggle("Stream chat", () -> ClientSettings.streamEnabled, v -> ClientSettings.streamEnabled = v);
                r.text("Server", () -> ClientSettings.streamServer, s -> ClientSettings.streamServer = s, ANY, 256);
                r.text("Twitch", () -> ClientSettings.streamTwitch, s -> ClientSettings.streamTwitch = s, ANY, 64);
                r.text("YouTube", () -> ClientSettings.streamYoutube, s -> ClientSettings.streamYoutube = s, ANY, 64);
                r.text("TikTok", () -> ClientSettings.streamTiktok, s -> ClientSettings.streamTiktok = s, ANY, 64);
                // An explicit list instead of a range: a stored value outside it, such as 2, shows
                // as the bare number and the next press moves it to 3.
                r.cycle("Lines", () -> ClientSettings.streamLines, v -> ClientSettings.streamLines = v,
                        new int[] {3, 4, 5, 6, 7, 8}, Integer::toString);
                r.cycle("Style", () -> ClientSettings.streamTheme, v -> ClientSettings.streamTheme = v,
                        range(ChatOverlay.STYLE_NAMES.length), v -> ChatOverlay.STYLE_NAMES[v]);
                r.cycle("Animation", () -> ClientSettings.streamAnim, v -> ClientSettings.streamAnim = v,
                        range(ChatOverlay.ANIM_NAMES.length), v -> ChatOverlay.ANIM_NAMES[v]);
                r.toggle("Chat HUD", () -> ClientSettings.streamHud, v -> ClientSettings.streamHud = v);
                r.action("Move chat overlay", () -> minecraft.gui.setScreen(new HudEditScreen(this, ChatOverlay.OVERLAY)));
                r.action("Clear chat", ChatRelay::clearLines);
            }
            case "WHEEL" -> {
                r.toggle("Wheel HUD", () -> ClientSettings.wheelHud, v -> ClientSettings.wheelHud = v);
                // One slot longer than the enabled types so TYPE_RANDOM can be the last choice;
                // the cycle wraps from it back to the first enabled type.
                int[] games = new int[SpinGame.ENABLED_TYPES.length + 1];
                System.arraycopy(SpinGame.ENABLED_TYPES, 0, games, 0, SpinGame.ENABLED_TYPES.length);
                games[games.length - 1] = SpinGame.TYPE_RANDOM;
                r.cycle("Game", () -> ClientSettings.chatGameType, v -> ClientSettings.chatGameType = v,
                        games, v -> SpinGame.GAME_NAMES[v]);
                r.text("Label", () -> ClientSettings.wheelLabel, s -> ClientSettings.wheelLabel = s, ANY, 32);
                r.text("Amount", () -> ClientSettings.wheelAmount, s -> ClientSettings.wheelAmount = s, AMOUNT, 16);
                r.text("Timer s", () -> Integer.toString(ClientSettings.wheelTimer),
                        s -> ClientSettings.wheelTimer = Integer.parseInt(s), DIGITS, 5);
                // Two mode constants stand behind one switch: any stored mode other than
                // MODE_ACTIVE shows OFF, and pressing then sets MODE_ACTIVE.
                r.toggle("Stream chat entry", () -> ClientSettings.wheelMode == SpinGame.MODE_ACTIVE,
                        v -> ClientSettings.wheelMode = v ? SpinGame.MODE_ACTIVE : SpinGame.MODE_NONE);
                r.text("Keyword", () -> ClientSettings.wheelKeyword, s -> ClientSettings.wheelKeyword = s, ANY, 32);
                // The label is chosen when the page is built; the press goes through change, whose
                // rebuild picks the new label.
                r.action(SpinGame.isCollecting() ? "Stop collecting" : "Start collecting", () -> SpinGame.setCollecting(!SpinGame.isCollecting()));
                r.action("Spin", SpinGame::startSpin);
                r.action("Reset round", SpinGame::reset);
                r.action("Center image", SpinWheelHud::chooseCenterImage);
                r.action("Move wheel", () -> minecraft.gui.setScreen(new HudEditScreen(this, SpinWheelHud.wheelHandle)));
            }
            case "CAPES" -> {
                r.toggle("Auction cape", () -> ClientSettings.auctionCape, v -> ClientSettings.auctionCape = v);
                // CapeGate shows animated capes only while this is on.
                r.toggle("Fullbright", () -> ClientSettings.fullbright, v -> ClientSettings.fullbright = v);
                // Storing the staged picture in shownCrop lets extractRenderState notice each
                // frame when a different one is staged, or none, and rebuild the page.
                CapeManager.CapeEditor crop = shownCrop = CapeManager.getPendingUpload();
                if (crop == null) r.action("Upload cape", CapeManager::openUploadPicker);
                // The crop view: a 5:8 frame moved by an eighth of its size and zoomed by half steps.
                if (crop != null) r.text("Cape name", () -> crop.name, s -> crop.name = s, ANY, 32);
                if (crop != null) r.action("Zoom in (" + crop.zoom + "x)", () -> crop.setZoom(crop.zoom + 0.5f));
                if (crop != null) r.action("Zoom out", () -> crop.setZoom(crop.zoom - 0.5f));
                if (crop != null) r.action("Crop left", () -> crop.setCropPosition(crop.cropX - crop.cropWidth / 8, crop.cropY));
                if (crop != null) r.action("Crop right", () -> crop.setCropPosition(crop.cropX + crop.cropWidth / 8, crop.cropY));
                if (crop != null) r.action("Crop up", () -> crop.setCropPosition(crop.cropX, crop.cropY - crop.cropHeight / 8));
                if (crop != null) r.action("Crop down", () -> crop.setCropPosition(crop.cropX, crop.cropY + crop.cropHeight / 8));
                if (crop != null) r.action("Save cape", CapeManager::saveEditedCape);
                if (crop != null) r.action("Cancel upload", CapeManager::discardPendingUpload);
                // Cape choices in order: "" for none, then saved cape files, then animated presets
                // by prefixed id. A setting found nowhere in the list gives index -1, shown as
                // "-1", and the next press selects index 0, no cape.
                List<String> capes = new ArrayList<>(List.of(""));
                CapeManager.getCapes().forEach(c -> capes.add(c.fileName()));
                AnimatedCapes.PRESETS.forEach(a -> capes.add(a.getPrefixedId()));
                r.cycle("Cape", () -> capes.indexOf(ClientSettings.cape), v -> CapeManager.select(capes.get(v)),
                        range(capes.size()), v -> capeLabel(capes.get(v)));
                // capeRename is static, so the typed name outlives rebuilds and reopening the
                // screen.
                r.text("Rename to", () -> capeRename, s -> capeRename = s, ANY, 32);
                CapeManager.CapeEntry worn = CapeManager.getSelectedCape();
                // The worn cape is fixed when the page is built, so both buttons act on the cape
                // worn at that moment.
                if (worn != null) r.action("Rename " + worn.fileName(), () -> CapeManager.rename(worn, capeRename));
                if (worn != null) r.action("Delete " + worn.fileName(), () -> CapeManager.delete(worn));
                // Status lines; pressing one shows the page again with the latest status.
                if (!CapeManager.getMessage().isEmpty()) r.action(CapeManager.getMessage(), () -> { });
                r.action(CapeSync.describeOnline(), () -> { });
            }
            case "SKINS" -> {
                r.toggle("Original skin slim", () -> ClientSettings.originalSkinSlim,
                        v -> ClientSettings.originalSkinSlim = v);
                r.text("Player name", () -> skinName, s -> skinName = s, ANY, 16);
                r.action("Look up skin", () -> SkinManager.lookupSkin(skinName));
                r.action("Upload skin", SkinManager::uploadSkin);
                List<SkinManager.LocalSkin> skins = SkinManager.getSkins();
                // The value -1 stands for the player's own skin and applies an empty file name;
                // with two saved skins rangeFrom yields -1, 0, 1, and pressing past 1 wraps to -1.
                r.cycle("Skin", () -> indexOfSkin(skins, ClientSettings.skin), v -> SkinManager.applySkin(v < 0 ? "" : skins.get(v).getFileName()),
                        rangeFrom(-1, skins.size()), v -> v < 0 ? "Your own" : skins.get(v).getFileName() + (skins.get(v).isSlim() ? " (slim)" : " (wide)"));
                // One delete button per saved skin, each bound to its own entry.
                skins.forEach(s -> r.action("Delete " + s.getFileName(), () -> SkinManager.deleteSkin(s)));
                List<SkinManager.HistorySkin> recent = SkinManager.getHistory();
                // recentSkin is clamped with Math.min because the history can be shorter than when
                // it was picked; both rows are added only for a non-empty history, so size - 1 is
                // never negative.
                if (!recent.isEmpty()) r.cycle("Recent", () -> Math.min(recentSkin, recent.size() - 1), v -> recentSkin = v,
                        range(recent.size()), v -> recent.get(v).getDisplayName() + (recent.get(v).isSlim() ? " (slim)" : " (wide)"));
                if (!recent.isEmpty()) r.action("Wear recent skin", () -> SkinManager.applyHistorySkin(recent.get(Math.min(recentSkin, recent.size() - 1))));
                r.action(SkinManager.getStatusMessage().isEmpty() ? "Refresh" : SkinManager.getStatusMessage(), () -> { });
            }
            case "COSMETICS" -> {
                r.toggle("Headphones", () -> ClientSettings.headphones, v -> ClientSettings.headphones = v);
                r.cycle("Headphones color", () -> ClientSettings.headphonesColor, v -> ClientSettings.headphonesColor = v,
                        range(6), Integer::toString);
                // An unknown figure id gives indexOf -1, shown as "-1"; the next press picks index
                // 0, no figure.
                r.cycle("Figure", () -> Figures.IDS.indexOf(ClientSettings.figure), v -> ClientSettings.figure = Figures.IDS.get(v),
                        range(Figures.IDS.size()), v -> Figures.IDS.get(v).isEmpty() ? "none" : Figures.IDS.get(v));
                r.toggle("Figure on shoulder", () -> ClientSettings.figureShoulder, v -> ClientSettings.figureShoulder = v);
                r.toggle("Others' figures", () -> ClientSettings.figureSeeOthers, v -> ClientSettings.figureSeeOthers = v);
                // One button per item steps through its colourways and then takes it off.
                for (CosmeticCatalog.CosmeticItem item : CosmeticCatalog.CATALOG) {
                    // Values run from 0 to the palette count, the last meaning off. Moving onto
                    // off passes the palette now worn: with three palettes and palette 2 worn, the
                    // press gives 3 and calls toggleItem(item, 2).
                    r.cycle("Wear " + item.displayName, () -> wornVariant(item), v -> CosmeticCatalog.toggleItem(item, v < item.palettes.size() ? v : wornVariant(item)),
                            range(item.palettes.size() + 1), v -> v < item.palettes.size() ? item.palettes.get(v).getName() : "off");
                }
                for (CosmeticCatalog.CosmeticSlot slot : CosmeticCatalog.CosmeticSlot.values()) {
                    r.action("Clear " + slot.title, () -> CosmeticCatalog.clearSlot(slot));
                }
                int stickers = StickerCatalog.STICKERS.size();
                // The value equal to the sticker count means none, and so does a stored sticker
                // not found; moving onto none passes the current sticker key to toggle.
                r.cycle("Sticker", () -> StickerCatalog.indexOf(ClientSettings.sticker) < 0 ? stickers : StickerCatalog.indexOf(ClientSettings.sticker),
                        v -> StickerCatalog.toggle(v < stickers ? StickerCatalog.STICKERS.get(v).getKey() : ClientSettings.sticker),
                        range(stickers + 1), v -> v < stickers ? StickerCatalog.STICKERS.get(v).getLabel() : "none");
                r.toggle("Fake name", () -> ClientSettings.fakeName, v -> ClientSettings.fakeName = v);
                r.toggle("Name tag icon", () -> ClientSettings.nametagIcon, v -> ClientSettings.nametagIcon = v);
            }
            case "SKY" -> {
                r.toggle("Custom sky", () -> ClientSettings.skyEnabled, v -> ClientSettings.skyEnabled = v);
                // Values are preset indexes, so reordering CustomSkyRenderer.PRESETS changes which
                // sky a stored index selects.
                r.cycle("Sky", () -> ClientSettings.skyPreset, v -> ClientSettings.skyPreset = v,
                        range(CustomSkyRenderer.PRESETS.size()), v -> CustomSkyRenderer.PRESETS.get(v).getName());
                r.toggle("Shooting stars", () -> ClientSettings.skyShootingStars, v -> ClientSettings.skyShootingStars = v);
            }
            case "DECOR" -> {
                r.cycle("Model", () -> RoomDecor.sel, RoomDecor::select, range(RoomDecor.NAMES.length), v -> RoomDecor.NAMES[v]);
                r.action("Rotate: " + RoomDecor.rot * 90, RoomDecor::rotate);
                r.action("Scale up: " + RoomDecor.scl, RoomDecor::scaleUp);
                r.action("Scale down", RoomDecor::scaleDown);
                // The new value is ignored; the press always calls toggleEditing, flipping
                // whatever RoomDecor holds.
                r.toggle("Preview", () -> RoomDecor.editing, v -> RoomDecor.toggleEditing());
                r.action("Place", () -> RoomDecor.place(minecraft));
                r.action("Remove last of " + RoomDecor.count(), RoomDecor::removeLast);
                r.action("Clear all", RoomDecor::clearAll);
                r.action("Bring here", () -> RoomDecor.bringHere(minecraft));
            }
            case "LICENCE" -> r.action("Forget the licence key", License::clearLicense);
            default -> {
            }
        }
    }

    /** What is typed on the cape and skin pages, and the recent skin picked there. */
    private static String capeRename = "", skinName = "";
    private static int recentSkin;

    /**
     * Empty means no cape; animated presets get their display name and "(animated)", and anything
     * else shows its file name as is.
     */
    private static String capeLabel(String cape) {
        if (cape.isEmpty()) return "none";
        for (AnimatedCapes.AnimatedCape a : AnimatedCapes.PRESETS) if (a.getPrefixedId().equals(cape)) return a.getDisplayName() + " (animated)";
        return cape;
    }

    /**
     * Returns -1 when no saved skin has that file name, which is also the skin cycle's "Your own"
     * value, so an empty or unknown skin setting shows as "Your own".
     */
    private static int indexOfSkin(List<SkinManager.LocalSkin> skins, String file) {
        for (int i = 0; i < skins.size(); i++) if (skins.get(i).getFileName().equals(file)) return i;
        return -1;
    }

    /** The palette of {@code item} while it is worn, else its palette count (meaning off). */
    private static int wornVariant(CosmeticCatalog.CosmeticItem item) {
        // Parses the cosmetics string on every call and looks up the item's slot; another item in
        // the same slot counts as off for this one.
        CosmeticCatalog.WornItem worn = CosmeticCatalog.parseWorn(ClientSettings.cosmetics).get(item.slot);
        return worn != null && worn.getItem() == item ? worn.getVariant() : item.palettes.size();
    }

    /**
     * Yields from up to to - 1; the array has to - from entries, so rangeFrom(-1, 2) gives -1, 0,
     * 1.
     */
    private static int[] rangeFrom(int from, int to) {
        int[] values = new int[to - from];
        for (int i = 0; i < values.length; i++) values[i] = from + i;
        return values;
    }

    /**
     * Yields 0 to n - 1; n = 0 gives an empty array.
     */
    private static int[] range(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = i;
        return values;
    }

    /** Builds a page's rows; each row is laid out by {@link #place} into columns that fit the screen. */
    private final class Rows {
        /**
         * Rows in the order they were added, which is also their order down the columns.
         */
        private final List<Row> rows = new ArrayList<>();

        void toggle(String label, BooleanSupplier get, Consumer<Boolean> set) {
            // Both the label and the press read the current value, so the press flips whatever is
            // stored at that moment.
            button(() -> label + ": " + (get.getAsBoolean() ? "ON" : "OFF"), () -> set.accept(!get.getAsBoolean()));
        }

        /** Steps through {@code values}; a value not among them moves to the first. */
        void cycle(String label, IntSupplier get, IntConsumer set, int[] values, IntFunction<String> name) {
            // A stored value not in values is shown as the bare number. The press finds the
            // current position and takes the next one modulo the length: with values 3..8 and 8
            // stored, index 5 becomes (5 + 1) % 6 = 0, giving 3; an unlisted value gives -1 + 1 =
            // 0.
            button(() -> {
                int v = get.getAsInt();
                return label + ": " + (indexOf(values, v) >= 0 ? name.apply(v) : Integer.toString(v));
            }, () -> set.accept(values[(indexOf(values, get.getAsInt()) + 1) % values.length]));
        }

        /** A value between - and + buttons, moved by {@code step} and kept within min..max. */
        void step(String label, DoubleSupplier get, Consumer<Float> set, float min, float max, float step) {
            // The row is a ROW_H-square minus button on the left, the value in the middle, and a
            // plus button of the same size at the right edge.
            rows.add((x, y, w) -> {
                stepButton("-", x, y, () -> set.accept(snap(get.getAsDouble() - step, min, max, step)));
                Button value = addRenderableWidget(Button.builder(
                        Component.literal(label + ": " + String.format("%.2f", get.getAsDouble())), b -> { })
                        .bounds(x + ROW_H + GAP, y, w - 2 * (ROW_H + GAP), ROW_H).build());
                // The middle button is disabled so the value changes only through the side
                // buttons.
                value.active = false;
                stepButton("+", x + w - ROW_H, y, () -> set.accept(snap(get.getAsDouble() + step, min, max, step)));
            });
        }

        private void stepButton(String sign, int x, int y, Runnable apply) {
            // The press goes through change, so the new value is saved and the label rebuilt.
            addRenderableWidget(Button.builder(Component.literal(sign), b -> change(apply)).bounds(x, y, ROW_H, ROW_H).build());
        }

        /** A label and a text box; each edit that {@code set} accepts is saved (a number that doesn't parse is not). */
        void text(String label, Supplier<String> get, Consumer<String> set, IntPredicate chars, int maxLength) {
            // The box starts from the current value each time the page is placed; TextRow is not a
            // widget, so this screen draws it and routes clicks and keys to it.
            rows.add((x, y, w) -> textRows.add(new TextRow(label, new TextInputField(get.get(), maxLength, chars), set, x, y, w)));
        }

        /** A button that runs {@code action}, then saves and redraws the page. */
        void action(String label, Runnable action) {
            button(() -> label, action);
        }

        private void button(Supplier<String> label, Runnable onPress) {
            // The label is read once per build; since every press rebuilds through change, it
            // stays current.
            rows.add((x, y, w) -> addRenderableWidget(Button.builder(Component.literal(label.get()),
                    b -> change(onPress)).bounds(x, y, w, ROW_H).build()));
        }

        /** Lays the rows out from {@code top} down, in as many centred columns as needed. */
        void place(int top) {
            // Rows that fit between top and a 4 px bottom margin, at least one. With height 240
            // and top 56, (240 - 56 - 4) / 22 gives 8 per column; 20 rows then need (20 + 7) / 8 =
            // 3 columns.
            int perColumn = Math.max(1, (height - top - 4) / (ROW_H + GAP));
            int columns = (rows.size() + perColumn - 1) / perColumn;
            // Centres the block of columns: with width 854 and 3 columns, (854 - 600 - 16) / 2
            // gives a left edge of 119.
            int left = (width - columns * COL_W - (columns - 1) * 8) / 2;
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).place(left + i / perColumn * (COL_W + 8), top + i % perColumn * (ROW_H + GAP), COL_W);
            }
        }
    }

    /**
     * A deferred row: it makes its widgets only when place hands it a position and width.
     */
    private interface Row {
        void place(int x, int y, int w);
    }

    /**
     * Linear search returning the first match, or -1 when v is absent.
     */
    private static int indexOf(int[] values, int v) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return -1;
    }

    private static float snap(double v, float min, float max, float step) {
        // Rounds to the nearest multiple of step, then clamps to min..max. With step 0.1, 1.0 +
        // 0.1 rounds to 11 steps, about 1.1; 1.5 + 0.1 gives 1.6, clamped to 1.5.
        return Math.max(min, Math.min(max, Math.round(v / step) * step));
    }

    /** Applies a change made with a button, saves it, and rebuilds the page so every label shows its value. */
    private void change(Runnable apply) {
        // The change is applied, then saved, then the page rebuilt, so the new labels read the
        // stored value.
        apply.run();
        ClientSettings.save();
        rebuildWidgets();
    }

    /** A text row: its label on the left, the box on the right. */
    private static final class TextRow {
        final String label;
        final TextInputField box;
        final Consumer<String> set;
        final int x, y, w;

        TextRow(String label, TextInputField box, Consumer<String> set, int x, int y, int w) {
            this.label = label;
            this.box = box;
            this.set = set;
            this.x = x;
            this.y = y;
            this.w = w;
        }

        /**
         * Only the box counts, from the end of the label to the row's right edge; the right and
         * bottom edges are excluded.
         */
        boolean contains(double mx, double my) {
            return mx >= x + LABEL_W && mx < x + w && my >= y && my < y + ROW_H;
        }

        /**
         * Every accepted edit is committed on its own, so there is no separate confirm step.
         */
        void commit() {
            try {
                // A setter that parses throws before save is reached, so nothing is stored for
                // text that does not parse.
                set.accept(box.text);
                ClientSettings.save();
            } catch (NumberFormatException ignored) {
                // Half-typed numbers ("", "-", "1.") keep the last value.
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Rebuilds when the staged picture changed since the CAPES page was built, including when
        // it became null after saving or cancelling, which brings back the upload button.
        if ("CAPES".equals(ClientSettings.lastPage) && CapeManager.getPendingUpload() != shownCrop) rebuildWidgets();
        // Widgets are drawn first, so the previews and text rows below land on top of them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The crop view shows the staged picture in the bottom-right corner with its crop frame outlined.
        if ("CAPES".equals(ClientSettings.lastPage) && shownCrop != null) drawCrop(g, shownCrop);
        // The stream page shows the chat overlay's style with sample lines in the bottom-right corner.
        if ("STREAM".equals(ClientSettings.lastPage)) ChatOverlay.renderPreview(g, width - 4 - ChatOverlay.WIDTH * 0.6f,
                height - 4 - ChatOverlay.getPanelHeight() * 0.6f, 0.6f);
        for (TextRow row : textRows) {
            // The focused box gets a white border, the others grey.
            boolean on = row == focused;
            int bx = row.x + LABEL_W;
            // Centres text vertically: with a line height of 9, (20 - 9) / 2 + 1 puts it 6 px
            // below the row top.
            g.text(font, row.label, row.x, row.y + (ROW_H - font.lineHeight) / 2 + 1, 0xFFFFFFFF, true);
            g.fill(bx, row.y, row.x + row.w, row.y + ROW_H, on ? 0xFFFFFFFF : 0xFFA0A0A0);
            // Fills the inside black one pixel in from the border fill above, leaving a 1 px
            // frame.
            g.fill(bx + 1, row.y + 1, row.x + row.w - 1, row.y + ROW_H - 1, 0xFF000000);
            // The end of a long value stays visible.
            String shown = row.box.text;
            while (!shown.isEmpty() && font.width(shown) > row.w - LABEL_W - 10) shown = shown.substring(1);
            int ty = row.y + (ROW_H - font.lineHeight) / 2 + 1;
            g.text(font, shown, bx + 4, ty, 0xFFE0E0E0, false);
            // The cursor blinks in 500 ms halves and sits 1 px wide just past the end of the
            // visible text.
            if (on && (System.currentTimeMillis() / 500) % 2 == 0) {
                g.fill(bx + 4 + font.width(shown), ty - 1, bx + 5 + font.width(shown), ty + font.lineHeight, 0xFFFFFFFF);
            }
        }
    }

    private void drawCrop(GuiGraphicsExtractor g, CapeManager.CapeEditor crop) {
        int iw = crop.image.getWidth(), ih = crop.image.getHeight();
        // Fits the image in an 80 px square keeping its aspect ratio: a 160 by 256 image gets
        // min(0.5, 0.3125) = 0.3125 and is drawn 50 by 80, 4 px from the bottom-right corner.
        float scale = Math.min(80f / iw, 80f / ih);
        int w = Math.round(iw * scale), h = Math.round(ih * scale), x = width - 4 - w, y = height - 4 - h;
        ModResources.blitTexture(g, crop.getPreviewTexture(), x, y, w, h, iw, ih);
        // The crop rectangle is mapped with the same scale and offset as the preview, so the
        // outline lines up with the drawn picture.
        int x1 = x + Math.round(crop.cropX * scale), y1 = y + Math.round(crop.cropY * scale);
        int x2 = x + Math.round((crop.cropX + crop.cropWidth) * scale), y2 = y + Math.round((crop.cropY + crop.cropHeight) * scale);
        ColorUtil.fillRoundedBordered(g, x1, y1, x2 - x1, y2 - y1, 0, 0, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any click clears focus first; a click on a box focuses it and is consumed, and any other
        // click goes on to the widgets.
        focused = null;
        for (TextRow row : textRows) {
            if (row.contains(event.x(), event.y())) {
                focused = row;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // With no box focused keys go to the normal handling, so Esc closes the menu.
        if (focused == null) return super.keyPressed(key);
        // Esc and Enter leave the box; Esc closes the menu only when no box is focused.
        if (key.isEscape() || key.key() == InputConstants.KEY_RETURN) {
            // Leaving the box commits nothing more, since each edit was committed when it was
            // made.
            focused = null;
        } else if (key.key() == InputConstants.KEY_BACKSPACE && focused.box.deleteLast(key.hasControlDown())) {
            focused.commit();
        }
        // Every key is consumed while a box is focused, so no other key handling runs while
        // typing.
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent character) {
        // Characters are consumed only while a box is focused, and committed only when appendText
        // accepts them.
        if (focused != null && focused.box.appendText(character.codepointAsString())) focused.commit();
        return focused != null;
    }
}
