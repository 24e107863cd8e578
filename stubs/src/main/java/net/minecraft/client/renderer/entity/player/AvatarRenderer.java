/*
 * Stand-in for Minecraft's AvatarRenderer: draws players (and mannequins) with the player model
 * and its layers; a player's name tag is its display name (team prefix and suffix included).
 */
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer<T extends Avatar> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRenderDispatcher dispatcher, boolean slim) {
        super(dispatcher, new PlayerModel(LayerDefinition.create(PlayerModel.createMesh(slim), 64, 64).bakeRoot(), slim));
        addLayer(new net.minecraft.client.renderer.entity.layers.CapeLayer(this));
    }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public void extractRenderState(T avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        state.id = avatar.getId();
        if (avatar instanceof net.minecraft.client.player.AbstractClientPlayer player) state.skin = player.getSkin();
    }

    /** Declared here as in the game (players keep the living-entity rule). */
    @Override
    protected boolean shouldShowName(T avatar, double distanceToCameraSq) {
        return super.shouldShowName(avatar, distanceToCameraSq);
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, Camera camera) {
        // Into model space, as LivingEntityRenderer: at the entity (camera-relative), turned with the
        // body, y pointing down; then the body in the skin's texture and each layer.
        poseStack.pushPose();
        poseStack.translate(state.x - camera.position().x, state.y - camera.position().y, state.z - camera.position().z);
        poseStack.mulPose(new org.joml.Quaternionf().rotationY((180.0f - state.bodyRot) * net.minecraft.util.Mth.DEG_TO_RAD));
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        poseStack.translate(0.0f, -1.501f, 0.0f);
        if (!state.isInvisible) {
            collector.submitModelPart(model.root(), poseStack, net.minecraft.client.renderer.rendertype.RenderTypes.entityCutout(state.skin.body().texturePath()),
                    0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, null);
        }
        for (RenderLayer<AvatarRenderState, PlayerModel> layer : layers) {
            layer.submit(poseStack, collector, 0xF000F0, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
