/*
 * Mixin accessor interface that gives read access to PlayerTabOverlay's private header and footer
 * fields. Callers cast an overlay instance to this interface. The prefixed names keep the
 * generated methods from clashing with other methods on the class.
 */
package com.tornevan.mixin;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private header and footer of {@code PlayerTabOverlay}. */
@Mixin(PlayerTabOverlay.class)
public interface TabOverlayAccessor {
    @Accessor("header") Component tornevan$header();

    @Accessor("footer") Component tornevan$footer();
}
