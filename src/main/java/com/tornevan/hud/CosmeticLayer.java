/*
 * Draws a player's equipped cosmetics on top of the player model during entity rendering. It looks
 * up the player's cosmetics string by id, parses it into worn items, and for each item that is not
 * shoes submits that item's model parts attached to the head or a leg, each item with its own
 * texture. Animated items pick a palette from the clock, and a worn helmet or boots change how
 * head and leg pieces are scaled.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Renders a player's worn cosmetics (except shoes) as a layer on the player
 * model. Each piece's parts are submitted at the origin of their body part;
 * head pieces are enlarged over a helmet and leg pieces lifted and widened over
 * boots.
 */
public class CosmeticLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public CosmeticLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state, float yRot, float xRot) {
        // Invisible players get no cosmetics.
        if (state.isInvisible) {
            return; // keep invisibility consistent for cosmetics too
        }
        String gear = CosmeticCatalog.getWornSpecFor(state.id);
        // Players with no recorded cosmetics are skipped before any parsing.
        if (gear.isEmpty()) {
            return;
        }
        CosmeticCatalog.buildMeshes();
        PlayerModel model = getParentModel();
        // Equipment is checked once per player, and the result applies to every piece drawn below.
        boolean hasHat = !state.headEquipment.isEmpty();
        boolean hasBoots = !state.feetEquipment.isEmpty();
        // Render each worn cosmetic, each with its own texture.
        for (CosmeticCatalog.WornItem worn : CosmeticCatalog.parseWorn(gear).values()) {
            CosmeticCatalog.CosmeticItem item = worn.getItem();
            if (item.slot == CosmeticCatalog.CosmeticSlot.SHOES) {
                continue; // shoes are not drawn by this layer
            }
            // A multi-frame item cycles its palettes with a timer (ignoring the held
            // variant); otherwise use the equipped variant.
            int variant = (item.anim && item.palettes.size() > 1)
                    ? (int) ((System.currentTimeMillis() / 350L) % item.palettes.size())
                    : worn.getVariant();
            // Example for the variant above: with three palettes the frame changes every 350 ms
            // and the cycle repeats every 1.05 s.
            RenderType type = RenderTypes.entityCutout(CosmeticCatalog.getTexture(item, variant));
            // Submit each of the piece's parts on its body part.
            for (Map.Entry<CosmeticCatalog.BodyPart, ModelPart> e : item.modelParts.entrySet()) {
                // The switch covers every body part, so a piece can attach only to the head or one
                // of the legs.
                final ModelPart bone = switch (e.getKey()) {
                    case HEAD -> model.head;
                    case RIGHT_LEG -> model.rightLeg;
                    case LEFT_LEG -> model.leftLeg;
                };
                // Push and pop around each part keep the bone transform and any fitting scale
                // local to that part.
                poseStack.pushPose();
                bone.translateAndRotate(poseStack);
                if (e.getKey() == CosmeticCatalog.BodyPart.HEAD && hasHat) {
                    // Enlarge head pieces to fit over a helmet.
                    poseStack.scale(1.16f, 1.16f, 1.16f);
                } else if (e.getKey() != CosmeticCatalog.BodyPart.HEAD && hasBoots) {
                    // Lift and widen leg pieces to fit over boots.
                    poseStack.translate(0, 0.0625f, 0);
                    // The lift is one sixteenth of a block; width grows by 40 percent on x and z
                    // while height is unchanged.
                    poseStack.scale(1.4f, 1f, 1.4f);
                }
                collector.submitModelPart(e.getValue(), poseStack, type, lightCoords, OverlayTexture.NO_OVERLAY, null);
                poseStack.popPose();
            }
        }
    }
}
