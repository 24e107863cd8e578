/*
 * Stand-in for Minecraft's LivingEntityRenderer: the model, the render layers run after it, and
 * the living-entity name-tag rule (not for the camera entity, invisible entities or vehicles).
 */
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRenderDispatcher dispatcher, M model) {
        super(dispatcher);
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    @Override public M getModel() { return model; }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getViewYRot(partialTick);
        state.xRot = entity.getViewXRot(partialTick);
    }

    @Override
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        Minecraft mc = Minecraft.getInstance();
        // The distance argument and team rules are ignored here, while Minecraft also checks them,
        // for example hiding a sneaking entity's name beyond 32 blocks.
        return entity != mc.getCameraEntity() && !entity.isInvisible() && !entity.isVehicle();
    }
}
