/*
 * Stand-in for Minecraft's EntityRenderer: each frame it extracts an entity's render state
 * (position, invisibility, and the name tag when shouldShowName allows it), then submits the name
 * tag as text facing the camera. Subclasses extend extractRenderState and call super first.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;

    protected EntityRenderer(EntityRenderDispatcher dispatcher) { this.entityRenderDispatcher = dispatcher; }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        // The entity's Java class name is stored here, where Minecraft stores the entity's
        // EntityType.
        state.entityType = entity.getClass().getSimpleName();
        state.x = Mth.lerp(partialTick, entity.xo, entity.getX());
        state.y = Mth.lerp(partialTick, entity.yo, entity.getY());
        state.z = Mth.lerp(partialTick, entity.zo, entity.getZ());
        state.isInvisible = entity.isInvisible();
        state.distanceToCameraSq = entityRenderDispatcher.distanceToSqr(entity);
        // Name tags show within 64 blocks when the renderer allows it.
        if (state.distanceToCameraSq < 4096.0 && shouldShowName(entity, state.distanceToCameraSq)) {
            state.nameTag = getNameTag(entity);
            state.nameTagAttachment = new Vec3(0, entity.getBbHeight() + 0.5, 0);
        } else {
            state.nameTag = null;
        }
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.shouldShowName();
    }

    protected Component getNameTag(T entity) { return entity.getDisplayName(); }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, Camera camera) {
        if (state.nameTag != null) submitNameTag(state, poseStack, collector, camera);
    }

    protected void submitNameTag(S state, PoseStack poseStack, SubmitNodeCollector collector, Camera camera) {
        Font font = Minecraft.getInstance().font;
        poseStack.pushPose();
        poseStack.translate(state.x - camera.position().x + state.nameTagAttachment.x,
                state.y - camera.position().y + state.nameTagAttachment.y, state.z - camera.position().z + state.nameTagAttachment.z);
        poseStack.mulPose(camera.rotation());
        poseStack.scale(0.025F, -0.025F, 0.025F);
        // The tag is drawn once, in normal mode and at full brightness, where Minecraft draws it
        // with the entity's light and adds a see-through pass.
        submitText(font, state.nameTag.getVisualOrderText(), -font.width(state.nameTag) / 2f, 0, poseStack, collector);
        poseStack.popPose();
    }

    /** Text in the world: the font's glyph quads, one submission per render type (font). */
    static void submitText(Font font, FormattedCharSequence text, float x, float y, PoseStack poseStack, SubmitNodeCollector collector) {
        org.joml.Matrix4f pose = new org.joml.Matrix4f(poseStack.last().pose());
        java.util.Map<net.minecraft.client.renderer.rendertype.RenderType, java.util.List<net.minecraft.client.gui.font.TextRenderable>> byType = new java.util.LinkedHashMap<>();
        font.prepareText(text, x, y, 0xFFFFFFFF, false, false, 0x40000000).visit(
                glyph -> byType.computeIfAbsent(glyph.renderType(Font.DisplayMode.NORMAL), k -> new java.util.ArrayList<>()).add(glyph));
        byType.forEach((type, glyphs) -> collector.submitCustomGeometry(new PoseStack(), type,
                (p, vc) -> glyphs.forEach(g -> g.render(pose, vc, 0xF000F0, false))));
    }
}
