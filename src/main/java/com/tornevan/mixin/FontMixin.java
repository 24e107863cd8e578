/*
 * Rewrites the font argument at the head of Font.getGlyphSource before vanilla resolves glyphs.
 * Only a resource description whose id is exactly minecraft:default is swapped. Other fonts, and
 * descriptions that are not resources, pass through unchanged.
 */
package com.tornevan.mixin;

import com.tornevan.hud.ClientSettings;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps `minecraft:default` for the custom font named by
 * {@code ClientSettings.font} in the tornevan namespace. Any error
 * falls back to the requested font.
 */
@Mixin(Font.class)
public class FontMixin {

    @ModifyVariable(method = "getGlyphSource", at = @At("HEAD"), argsOnly = true)
    private FontDescription lethal$font(FontDescription desc) {
        try {
            String f = ClientSettings.font;
            // A null or empty setting turns the swap off.
            if (f == null || f.isEmpty()) return desc;
            if (!(desc instanceof FontDescription.Resource res)) return desc;
            if (!"minecraft:default".equals(res.id().toString())) return desc;
            // The setting is used as the path under the tornevan namespace.
            return new FontDescription.Resource(
                    Identifier.fromNamespaceAndPath("tornevan", f));
        } catch (Throwable t) {
            return desc;
        }
    }
}
