/*
 * Rewrites the texture argument of one blit overload before vanilla uses it. A chain of early
 * returns keeps the original identifier unless every condition holds. Only the namespace changes;
 * the path is reused unchanged.
 */
package com.tornevan.mixin;

import com.tornevan.hud.ClientSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps the vanilla container-GUI textures (textures/gui/container/...) for
 * copies of the same path in the tornevan namespace while
 * seeThroughGui is on and a world is loaded. The texture identifier is
 * rewritten at the blit-call HEAD, so the vanilla UV coordinates still apply.
 * Any error falls back to the vanilla texture.
 */
@Mixin(GuiGraphicsExtractor.class)
public class GuiGraphicsMixin {

    // `require = 0`: if the blit signature is not found, GUIs keep the
    // vanilla textures instead of failing to launch.
    @ModifyVariable(method = "blit(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIII)V",
            at = @At("HEAD"), argsOnly = true, require = 0)
    private Identifier lethal$seeThroughTex(Identifier tex) {
        try {
            // A null texture is returned as it is rather than inspected.
            if (tex == null || !ClientSettings.seeThroughGui) return tex;
            // Only reskin in-game; menus without a world stay untouched.
            if (Minecraft.getInstance().level == null) return tex;
            // Only vanilla-namespace textures are swapped, so textures from other namespaces pass
            // through.
            if (!"minecraft".equals(tex.getNamespace())) return tex;
            String path = tex.getPath();
            if (!path.startsWith("textures/gui/container/")) return tex;
            // For example, minecraft:textures/gui/container/furnace.png becomes
            // tornevan:textures/gui/container/furnace.png.
            return Identifier.fromNamespaceAndPath("tornevan", path);
        } catch (Throwable t) {
            // Catching Throwable keeps the blit going with the original texture if anything above
            // fails.
            return tex;
        }
    }
}
