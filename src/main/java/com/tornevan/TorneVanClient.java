package com.tornevan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.blaze3d.platform.InputConstants;
import com.tornevan.auction.Auctions;
import com.tornevan.auction.Transactions;
import com.tornevan.hud.CameraZoom;
import com.tornevan.hud.CapeSync;
import com.tornevan.hud.ChatOverlay;
import com.tornevan.hud.ChatRelay;
import com.tornevan.hud.ClientSettings;
import com.tornevan.hud.CosmeticLayer;
import com.tornevan.hud.Figures;
import com.tornevan.hud.HeadphonesParticles;
import com.tornevan.hud.KeybindBackup;
import com.tornevan.hud.License;
import com.tornevan.hud.LicenseScreen;
import com.tornevan.hud.LyricWordRenderer;
import com.tornevan.hud.MainMenuScreen;
import com.tornevan.hud.MaintenanceScreen;
import com.tornevan.hud.NowPlayingHud;
import com.tornevan.hud.PayCommandGuard;
import com.tornevan.hud.PingFpsHud;
import com.tornevan.hud.ProfitHud;
import com.tornevan.hud.RankHud;
import com.tornevan.hud.RankLabelRenderer;
import com.tornevan.hud.RoomDecor;
import com.tornevan.hud.SpinGame;
import com.tornevan.hud.SpinWheelHud;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * The client entrypoint: loads the settings and the licence and joins every part of the mod to the game.
 */
public class TorneVanClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("tornevan");
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("tornevan", "main"));
    private static KeyMapping openKey;
    /** Set once the licence gate has been put over the first title screen. */
    private static boolean gateOpened;

    @Override
    public void onInitializeClient() {
        ClientSettings.load();
        License.loadLicense();
        openKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.tornevan.open", InputConstants.Type.KEYSYM, InputConstants.KEY_RSHIFT, CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(TorneVanClient::onEndTick);
        // Each plain chat line from the server: payments, purchases and sales, auction bids, chat-game entries.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            Transactions.parseChatLine(message.getString());
            Auctions.onChatLine(message.getString());
            SpinGame.handleChatLine(message.getString());
        });
        // A large /pay is held for confirmation (the command is dropped when this says false).
        ClientSendMessageEvents.ALLOW_COMMAND.register(PayCommandGuard::interceptCommand);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("tornevan", "profit"), new ProfitHud());
        // Now playing: the pill and the card; the sky lyrics.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("tornevan", "now_playing"), new NowPlayingHud());
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("tornevan", "now_playing_card"), (g, delta) -> NowPlayingHud.renderCard(g));
        LevelRenderEvents.AFTER_ENTITIES.register(LyricWordRenderer::render);
        // Stream chat and chat games: the two panels.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("tornevan", "stream_chat"), new ChatOverlay());
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("tornevan", "chat_games"), new SpinWheelHud());
        // Room decor: drawn in the world each frame, read again from its file on joining a world.
        LevelRenderEvents.AFTER_ENTITIES.register(RoomDecor::render);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> RoomDecor.reload());
        // Capes, skins, cosmetics: worn pieces as a layer of the player renderer, figures in the world.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, entityRenderer, helper, context) -> {
            if (entityRenderer instanceof AvatarRenderer<?> avatarRenderer) helper.register(new CosmeticLayer(avatarRenderer));
        });
        LevelRenderEvents.AFTER_ENTITIES.register(Figures::render);
        // Zoom and freelook keys, the keybind backup, the ping/FPS and rank HUDs, the rank label.
        CameraZoom.zoomKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.tornevan.zoom", InputConstants.Type.KEYSYM, InputConstants.KEY_C, CATEGORY));
        CameraZoom.freelookKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.tornevan.freelook", InputConstants.Type.KEYSYM, InputConstants.KEY_LALT, CATEGORY));
        KeybindBackup.checkNeedsRestore();
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("tornevan", "ping_fps"), new PingFpsHud());
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("tornevan", "rank"), new RankHud());
        LevelRenderEvents.AFTER_ENTITIES.register(RankLabelRenderer::render);
        LOGGER.info("tornevan initialized");
    }

    private static void onEndTick(Minecraft mc) {
        CapeSync.onClientTick(mc);
        // The only thing that starts and stops the now-playing monitor.
        HeadphonesParticles.tickEffects(mc);
        ChatRelay.refresh();
        SpinGame.tick();
        CameraZoom.tick(mc);
        KeybindBackup.onClientTick(mc);
        PingFpsHud.sendPing(mc);
        // The licence gate over the title screen, the first time it shows.
        if (!gateOpened && mc.gui.screen() instanceof TitleScreen title) {
            gateOpened = true;
            mc.gui.setScreen(new LicenseScreen(title, MainMenuScreen::new));
        }
        // A licence that came back rejected: the gate again.
        if (License.consumeLicenseLost()) mc.gui.setScreen(new LicenseScreen(mc.gui.screen(), MainMenuScreen::new));
        while (openKey.consumeClick()) {
            if (License.isMaintenance()) mc.gui.setScreen(new MaintenanceScreen());
            else if (License.isUsable()) mc.gui.setScreen(new MainMenuScreen());
            else mc.gui.setScreen(new LicenseScreen(mc.gui.screen(), MainMenuScreen::new));
        }
    }

    /** The UI click, at the mod's volume while module sounds are on. */
    public static void playClick() {
        if (!ClientSettings.moduleSound) return;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f, ClientSettings.volume));
    }
}
