package com.tornevan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.blaze3d.platform.InputConstants;
import com.tornevan.auction.Auctions;
import com.tornevan.auction.Transactions;
import com.tornevan.hud.CapeSync;
import com.tornevan.hud.ClientSettings;
import com.tornevan.hud.License;
import com.tornevan.hud.MainMenuScreen;
import com.tornevan.hud.PayCommandGuard;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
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

    @Override
    public void onInitializeClient() {
        ClientSettings.load();
        License.loadLicense();
        openKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.tornevan.open", InputConstants.Type.KEYSYM, InputConstants.KEY_RSHIFT, CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(TorneVanClient::onEndTick);
        // Each plain chat line from the server: payments, purchases and sales, and auction bids.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            Transactions.parseChatLine(message.getString());
            Auctions.onChatLine(message.getString());
        });
        // A large /pay is held for confirmation (the command is dropped when this says false).
        ClientSendMessageEvents.ALLOW_COMMAND.register(PayCommandGuard::interceptCommand);
        LOGGER.info("tornevan initialized");
    }

    private static void onEndTick(Minecraft mc) {
        CapeSync.onClientTick(mc);
        while (openKey.consumeClick()) {
            if (License.isUsable()) mc.gui.setScreen(new MainMenuScreen());
        }
    }

    /** The UI click, at the mod's volume while module sounds are on. */
    public static void playClick() {
        if (!ClientSettings.moduleSound) return;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f, ClientSettings.volume));
    }
}
