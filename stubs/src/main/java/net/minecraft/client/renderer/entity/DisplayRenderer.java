/*
 * Stand-in for Minecraft's DisplayRenderer and its TextDisplayRenderer: a text display's text is
 * split into lines and measured once (the display caches it), then drawn facing the camera.
 */
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Display;

public abstract class DisplayRenderer<T extends Display, S extends DisplayEntityRenderState> extends EntityRenderer<T, S> {
    protected DisplayRenderer(EntityRenderDispatcher dispatcher) { super(dispatcher); }

    public static class TextDisplayRenderer extends DisplayRenderer<Display.TextDisplay, TextDisplayEntityRenderState> {
        private final Font font = Minecraft.getInstance().font;

        public TextDisplayRenderer(EntityRenderDispatcher dispatcher) { super(dispatcher); }

        @Override
        public TextDisplayEntityRenderState createRenderState() { return new TextDisplayEntityRenderState(); }

        @Override
        public void extractRenderState(Display.TextDisplay entity, TextDisplayEntityRenderState state, float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            state.cachedInfo = entity.cacheDisplay(this::splitLines);
        }

        /** Splits the text at its line breaks and measures each line. */
        private Display.TextDisplay.CachedInfo splitLines(Component text, int maxWidth) {
            // maxWidth is ignored, so lines break only at \n, whereas Minecraft's renderer wraps
            // the text to that width with the font; split with -1 keeps empty parts, so a trailing
            // \n gives an empty last line.
            List<Display.TextDisplay.CachedLine> lines = new ArrayList<>();
            List<FormattedCharSequence.Run> line = new ArrayList<>();
            for (FormattedCharSequence.Run run : text.getVisualOrderText().runs()) {
                String[] parts = run.text().split("\n", -1);
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) { lines.add(measured(line)); line = new ArrayList<>(); }
                    if (!parts[i].isEmpty()) line.add(new FormattedCharSequence.Run(parts[i], run.style()));
                }
            }
            lines.add(measured(line));
            int width = 0;
            for (Display.TextDisplay.CachedLine l : lines) width = Math.max(width, l.width());
            return new Display.TextDisplay.CachedInfo(lines, width);
        }

        private Display.TextDisplay.CachedLine measured(List<FormattedCharSequence.Run> runs) {
            List<FormattedCharSequence.Run> copy = List.copyOf(runs);
            FormattedCharSequence seq = () -> copy;
            return new Display.TextDisplay.CachedLine(seq, font.width(seq));
        }

        @Override
        public void submit(TextDisplayEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, Camera camera) {
            super.submit(state, poseStack, collector, camera);
            if (state.cachedInfo == null) return;
            poseStack.pushPose();
            poseStack.translate(state.x - camera.position().x, state.y - camera.position().y, state.z - camera.position().z);
            poseStack.mulPose(camera.rotation());
            poseStack.scale(0.025F, -0.025F, 0.025F);
            // Only the lines are submitted, always centred, whereas Minecraft's renderer also
            // draws the display's background and applies its shadow, see-through and alignment
            // settings.
            int y = -font.lineHeight * state.cachedInfo.lines().size();
            for (Display.TextDisplay.CachedLine line : state.cachedInfo.lines()) {
                submitText(font, line.contents(), -line.width() / 2f, y, poseStack, collector);
                y += font.lineHeight;
            }
            poseStack.popPose();
        }
    }
}
