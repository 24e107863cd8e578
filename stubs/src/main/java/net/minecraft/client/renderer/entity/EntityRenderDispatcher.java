/*
 * Stand-in for Minecraft's EntityRenderDispatcher: picks the renderer for each entity, extracts
 * its render state for the frame and submits it. The renderers are made on first use (in the game,
 * on resource load, after the mods have started).
 */
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

@SuppressWarnings({"rawtypes", "unchecked"})
public class EntityRenderDispatcher {
    private AvatarRenderer<Avatar> playerRenderer;
    /** Players whose skin has the slim (Alex) arms are drawn by this one. */
    private AvatarRenderer<Avatar> slimPlayerRenderer;
    private DisplayRenderer.TextDisplayRenderer textDisplayRenderer;
    private EntityRenderer<Entity, EntityRenderState> defaultRenderer;
    private final Map<EntityRenderState, EntityRenderer> rendererOf = new IdentityHashMap<>();
    private Camera camera;
    /** The render states extracted in the last frame (the console prints them). */
    public List<EntityRenderState> lastStates = new ArrayList<>();

    public void prepare(Camera camera) {
        this.camera = camera;
        rendererOf.clear();
        if (playerRenderer != null) return;
        playerRenderer = new AvatarRenderer<>(this, false);
        slimPlayerRenderer = new AvatarRenderer<>(this, true);
        // As Fabric API does when the game makes its renderers: mods add their render layers.
        for (AvatarRenderer<Avatar> r : List.of(playerRenderer, slimPlayerRenderer)) {
            for (var h : net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback.EVENT.handlers()) {
                h.registerRenderLayers(net.minecraft.world.entity.EntityType.PLAYER, r, new net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback.RegistrationHelper() {
                    @Override public <S, M> void register(net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> layer) { r.addLayer((net.minecraft.client.renderer.entity.layers.RenderLayer) layer); }
                }, new EntityRendererProvider.Context());
            }
        }
        textDisplayRenderer = new DisplayRenderer.TextDisplayRenderer(this);
        defaultRenderer = new EntityRenderer<>(this) {
            @Override public EntityRenderState createRenderState() { return new EntityRenderState(); }
        };
    }

    public AvatarRenderer<Avatar> getPlayerRenderer() { return playerRenderer; }

    public EntityRenderer getRenderer(Entity entity) {
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player
                && player.getSkin().model() == net.minecraft.world.entity.player.PlayerModelType.SLIM) return slimPlayerRenderer;
        if (entity instanceof Avatar) return playerRenderer;
        if (entity instanceof Display.TextDisplay) return textDisplayRenderer;
        return defaultRenderer;
    }

    public double distanceToSqr(Entity entity) {
        return camera == null ? 0 : camera.position().distanceToSqr(entity.position());
    }

    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        EntityRenderState state = renderer.createRenderState(entity, partialTick);
        rendererOf.put(state, renderer);
        return state;
    }

    public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        rendererOf.get(state).submit(state, poseStack, collector, camera);
    }
}
