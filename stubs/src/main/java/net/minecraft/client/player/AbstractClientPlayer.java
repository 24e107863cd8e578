/* Stand-in for Minecraft's AbstractClientPlayer. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(GameProfile profile) { super(profile); }

    /** The tab-list entry of this player, or null when the connection has none. */
    protected net.minecraft.client.multiplayer.PlayerInfo getPlayerInfo() {
        var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }

    /** The skin drawn for this player: the tab-list entry's, or the default one for the UUID. */
    public net.minecraft.world.entity.player.PlayerSkin getSkin() {
        net.minecraft.client.multiplayer.PlayerInfo info = getPlayerInfo();
        return info == null ? net.minecraft.client.resources.DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
}
