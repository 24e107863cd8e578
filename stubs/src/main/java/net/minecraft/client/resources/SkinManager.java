/*
 * Stand-in for Minecraft's SkinManager: a lookup of a profile's skin. The stand-in servers hold no
 * signed textures, so every lookup gives the profile's default skin, as the game does until (or
 * unless) a download arrives.
 */
package net.minecraft.client.resources;

import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile);
        return () -> skin;
    }
}
