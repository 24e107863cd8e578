/* Stand-in for Minecraft's Player. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Avatar;

public class Player extends Avatar {
    private final GameProfile profile;
    public Player(GameProfile profile) { super(profile.id()); this.profile = profile; }
    public GameProfile getGameProfile() { return profile; }
    public String getScoreboardName() { return profile.name(); }
    @Override public net.minecraft.network.chat.Component getName() { return net.minecraft.network.chat.Component.literal(profile.name()); }
    /** The name with the player's team prefix and suffix, as vanilla shows it. */
    @Override public net.minecraft.network.chat.Component getDisplayName() {
        // Adds only the team prefix and suffix; Minecraft also attaches click and hover events to
        // a player's display name.
        var level = net.minecraft.client.Minecraft.getInstance().level;
        var team = level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName());
        return net.minecraft.world.scores.PlayerTeam.formatNameForTeam(team, getName());
    }
    @Override public boolean shouldShowName() { return true; }
    private final Inventory inventory = new Inventory();
    public Inventory getInventory() { return inventory; }
}
