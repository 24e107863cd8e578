/*
 * Stand-in for Minecraft's GameRenderer: the world part of a frame. The main camera follows its
 * entity, the field of view is worked out, and every entity in view is extracted and submitted.
 */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    /** The field of view of the last frame. */
    private float fov;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera mainCamera() { return mainCamera; }
    public float getFov() { return fov; }

    public void renderLevel(DeltaTracker deltaTracker, PoseStack poseStack, SubmitNodeCollector collector) {
        if (minecraft.level == null || minecraft.getCameraEntity() == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.alignWithEntity(partialTick);
        fov = mainCamera.calculateFov(partialTick);
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.prepare(mainCamera);
        List<Entity> entities = new ArrayList<>(minecraft.level.players());
        entities.addAll(minecraft.level.entities);
        List<EntityRenderState> states = new ArrayList<>();
        for (Entity e : entities) {
            // In first person the camera entity itself is not drawn.
            if (e == mainCamera.entity() && !mainCamera.isDetached()) continue;
            states.add(dispatcher.extractEntity(e, partialTick));
        }
        for (EntityRenderState state : states) dispatcher.submit(state, poseStack, collector);
        dispatcher.lastStates = states;
    }
}
