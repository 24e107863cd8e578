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
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component c) { tabListDisplayName = c; }
    public int getLatency() { return latency; }
    public void setLatency(int ms) { latency = ms; }
}
