/* Stand-in for Minecraft's CapeLayer: the player renderer's layer that draws the skin's cape on the back. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final ModelPart cape;

    public CapeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("cape", CubeListBuilder.create().texOffs(0, 0).addBox(-5, 0, -1, 10, 16, 1), PartPose.offset(0, 0, 3));
        cape = LayerDefinition.create(mesh, 64, 32).bakeRoot();
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state, float yRot, float xRot) {
        // Only invisibility and a missing cape hide it here, where Minecraft also hides it when
        // capes are turned off or an elytra is worn.
        if (state.isInvisible || state.skin.cape() == null) return;
        collector.submitModelPart(cape, poseStack, RenderTypes.entityCutout(state.skin.cape().texturePath()), lightCoords, OverlayTexture.NO_OVERLAY, null);
    }
}
