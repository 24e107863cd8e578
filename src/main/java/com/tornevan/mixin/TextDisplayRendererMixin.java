/*
 * At the end of the text display renderer's extractRenderState, rewrites the cached lines vanilla
 * prepared. It finds the player that RankBadges ties to the display and picks the line that
 * mentions that player's profile name. Under Fake Name for the local player, it swaps the name for
 * a literal. Otherwise it wraps the line with a badge in front and a sticker behind. The lines are
 * changed in a copied list and a new CachedInfo is built, with the overall width raised when the
 * new line is wider.
 */
package com.tornevan.mixin;

import com.tornevan.hud.ClientSettings;
import com.tornevan.hud.License;
import com.tornevan.hud.RankBadges;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies badges and Fake Name to the text of a text display that belongs
 * to a player.
 */
@Mixin(targets = "net/minecraft/client/renderer/entity/DisplayRenderer$TextDisplayRenderer")
public abstract class TextDisplayRendererMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Display$TextDisplay;Lnet/minecraft/client/renderer/entity/state/TextDisplayEntityRenderState;F)V",
            at = @At("TAIL"))
    private void tornevan$nametagIcon(Display.TextDisplay display, TextDisplayEntityRenderState renderState,
                                           float partialTicks, CallbackInfo ci) {
        boolean fakeSelf = ClientSettings.fakeName && License.isUsableState();
        // With neither badges nor Fake Name active, nothing here can apply, so the rider lookup is
        // skipped.
        if (!RankBadges.isStickerActive() && !fakeSelf) return;
        Display.TextDisplay.CachedInfo cached = renderState.cachedInfo;
        // Returning on an empty list also keeps target below from becoming -1.
        if (cached == null || cached.lines().isEmpty()) return;

        Player rider = RankBadges.getCarryingPlayer(display);
        if (rider == null) return;

        boolean selfFake = fakeSelf && rider == Minecraft.getInstance().player;
        // Badges are added only when RankBadges says the rider's badge is visible; a local Fake
        // Name swap does not need that.
        if (!selfFake && !RankBadges.isBadgeVisible(rider)) return;
        String riderName = rider.getGameProfile().name();

        // Find the line containing the rider's name; default to the last line.
        List<Display.TextDisplay.CachedLine> lines = cached.lines();
        // The target defaults to the last line; for example, with three lines and no match, index
        // 2 is used.
        int target = lines.size() - 1;
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            // Comparing plain text ignores formatting, so a coloured or styled name still matches.
            if (RankBadges.toPlainText(lines.get(i).contents()).contains(riderName)) {
                target = i;
                found = true;
                break;
            }
        }

        if (selfFake) {
            // Replace the real name with the faked one on that line (as plain text).
            if (!found) return;
            Display.TextDisplay.CachedLine line = lines.get(target);
            String plain = RankBadges.toPlainText(line.contents());
            // The line is rebuilt from plain text, so its original colours and styles are lost.
            String swapped = plain.replace(riderName, ClientSettings.fakeNameText);
            FormattedCharSequence visual = Component.literal(swapped).getVisualOrderText();
            // The width is measured with the client font so the cached width matches what is
            // drawn.
            int width = Minecraft.getInstance().font.width(visual);
            List<Display.TextDisplay.CachedLine> rewritten = new ArrayList<>(lines);
            rewritten.set(target, new Display.TextDisplay.CachedLine(visual, width));
            // The display width only grows; for example, a cached width of 80 and a new line of 95
            // gives 95, while a new line of 60 keeps 80.
            renderState.cachedInfo = new Display.TextDisplay.CachedInfo(rewritten, Math.max(cached.width(), width));
            return;
        }

        // Badge before and sticker after the target line.
        FormattedCharSequence badge = RankBadges.getBadgeVisualOrder(rider.getUUID());
        FormattedCharSequence sticker = RankBadges.getStickerVisualOrder(rider.getUUID());
        int extra = Minecraft.getInstance().font.width(badge)
                + Minecraft.getInstance().font.width(sticker);
        // If both the badge and the sticker have zero width, the line is left unchanged.
        if (extra <= 0) return;

        List<Display.TextDisplay.CachedLine> rewritten = new ArrayList<>(lines);
        Display.TextDisplay.CachedLine line = lines.get(target);
        FormattedCharSequence composed = FormattedCharSequence.composite(badge, line.contents(), sticker);
        // The new width is the old line width plus both decorations; for example, 60 + 9 + 9 gives
        // 78.
        rewritten.set(target, new Display.TextDisplay.CachedLine(composed, line.width() + extra));
        renderState.cachedInfo = new Display.TextDisplay.CachedInfo(rewritten, Math.max(cached.width(), line.width() + extra));
    }
}
