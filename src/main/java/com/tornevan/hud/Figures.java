/*
 * Draws the figure each player wears during level rendering: yours from ClientSettings.figure,
 * other users' from CapeSync.getFigure (while figureSeeOthers is on). "parachute" and "chair" are
 * the bundled models. A figure stands at the player's feet and turns with the body; with
 * figureShoulder on, yours sits small on your shoulder. The chair rocks slowly on its hinge.
 */
package com.tornevan.hud;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The figures players wear, drawn after the entities. */
public final class Figures {
    /** The figures there are ("" = none). */
    public static final List<String> IDS = List.of("", "parachute", "chair");
    private static final GeometryBatcher buf = new GeometryBatcher();

    private Figures() {
    }

    public static void render(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !License.isUsableState()) {
            return;
        }
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (AbstractClientPlayer p : mc.level.players()) {
            boolean you = p == mc.player;
            String figure = you ? ClientSettings.figure
                    : ClientSettings.figureSeeOthers ? CapeSync.getFigure(p.getUUID()) : "";
            if (figure.isEmpty() || p.isInvisible()) {
                continue;
            }
            // Camera-relative, like every world draw, and turned with the player's body.
            Matrix4f m = new Matrix4f(ctx.poseStack().last().pose())
                    .translate((float) (p.getX() - cam.x), (float) (p.getY() - cam.y), (float) (p.getZ() - cam.z))
                    .rotateY((float) Math.toRadians(180.0 - p.getYRot()));
            if (you && ClientSettings.figureShoulder) {
                m.translate(-0.4f, 1.45f, 0.0f).scale(0.25f);
            }
            switch (figure) {
                case "parachute" -> ParachuteModel.render(m, buf.getBuffer(RenderTypes.entityCutout(ParachuteModel.TEXTURE)));
                case "chair" -> ChairModel.render(m, (float) Math.sin(System.currentTimeMillis() / 600.0) * 0.15f,
                        buf.getBuffer(RenderTypes.entityCutout(ChairModel.TEXTURE)));
                default -> {
                }
            }
        }
        buf.flush(ctx.submitNodeCollector());
    }
}
