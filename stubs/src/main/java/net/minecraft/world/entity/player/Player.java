/* Stand-in for Minecraft's Player. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Avatar;

public class Player extends Avatar {
    private final GameProfile profile;
    public Player(GameProfile profile) { super(profile.id()); this.profile = profile; }
    public GameProfile getGameProfile() { return profile; }
    public String getScoreboardName() { return profile.name(); }
}
