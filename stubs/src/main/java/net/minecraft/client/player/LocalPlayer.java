/* Stand-in for Minecraft's LocalPlayer. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer extends AbstractClientPlayer {
    /**
     * Minecraft's constructor also takes the game, level and connection.
     */
    public LocalPlayer(GameProfile profile) { super(profile); }
}
