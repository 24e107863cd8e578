/* Stand-in for Minecraft's PlayerInfo: one tab-list entry. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

public class PlayerInfo {
    private final GameProfile profile;
    private Component tabListDisplayName;
    private int latency;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    private java.util.function.Supplier<net.minecraft.world.entity.player.PlayerSkin> skinLookup;
    /** The skin the game's skin manager gives this profile (the lookup is made on first use). */
    public net.minecraft.world.entity.player.PlayerSkin getSkin() {
        if (skinLookup == null) skinLookup = net.minecraft.client.Minecraft.getInstance().getSkinManager().createLookup(profile, true);
        return skinLookup.get();
    }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component c) { tabListDisplayName = c; }
    public int getLatency() { return latency; }
    public void setLatency(int ms) { latency = ms; }
}
