/*
 * Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player without a downloaded one
 * gets, picked from the UUID (here the two classic ones, Steve wide and Alex slim).
 */
package net.minecraft.client.resources;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin[] DEFAULT_SKINS = {
            create("textures/entity/player/wide/steve.png", PlayerModelType.WIDE),
            create("textures/entity/player/slim/alex.png", PlayerModelType.SLIM)};

    private DefaultPlayerSkin() {}

    private static PlayerSkin create(String path, PlayerModelType model) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return new PlayerSkin(new ClientAsset.ResourceTexture(id, id), null, null, model, true);
    }

    public static PlayerSkin getDefaultSkin() { return DEFAULT_SKINS[0]; }

    public static PlayerSkin get(UUID id) { return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)]; }

    public static PlayerSkin get(GameProfile profile) { return get(profile.id()); }
}
