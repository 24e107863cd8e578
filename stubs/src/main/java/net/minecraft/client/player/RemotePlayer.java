/* Stand-in for Minecraft's RemotePlayer: another player in the world, as the client sees them. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(GameProfile profile) { super(profile); }
}
