package com.tornevan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.tornevan.hud.ClientSettings;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * The client entrypoint: loads the settings and joins every part of the mod to the game.
 */
public class TorneVanClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("tornevan");

    @Override
    public void onInitializeClient() {
        ClientSettings.load();
        LOGGER.info("tornevan initialized");
    }

    /** The UI click, at the mod's volume while module sounds are on. */
    public static void playClick() {
        if (!ClientSettings.moduleSound) return;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f, ClientSettings.volume));
    }
}
