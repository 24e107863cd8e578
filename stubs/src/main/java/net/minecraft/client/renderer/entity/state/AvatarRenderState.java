/* Stand-in for Minecraft's AvatarRenderState: a player (or mannequin) about to be drawn. */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
    /** The entity id. */
    public int id;
    /** The skin, cape and arm model to draw (AvatarRenderer takes it from the player's getSkin()). */
    public net.minecraft.world.entity.player.PlayerSkin skin = net.minecraft.client.resources.DefaultPlayerSkin.getDefaultSkin();
    /** What the player wears on the head and feet (render layers fit themselves around it). */
    public net.minecraft.world.item.ItemStack headEquipment = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack feetEquipment = net.minecraft.world.item.ItemStack.EMPTY;
}
