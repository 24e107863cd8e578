/* Stand-in for Minecraft's AbstractClientPlayer. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(GameProfile profile) { super(profile); }
}
