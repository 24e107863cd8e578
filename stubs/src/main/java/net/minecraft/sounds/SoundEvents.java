/* Stand-in for Minecraft's SoundEvents registry. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * These are plain, unregistered values here; the hat sound is a direct holder, where the game
 * holds a registry reference.
 */
public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(Identifier.withDefaultNamespace("ui.button.click"));
    public static final net.minecraft.core.Holder<SoundEvent> NOTE_BLOCK_HAT = net.minecraft.core.Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("block.note_block.hat")));
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent(Identifier.withDefaultNamespace("ui.toast.challenge_complete"));
    public static final SoundEvent PLAYER_LEVELUP = new SoundEvent(Identifier.withDefaultNamespace("entity.player.levelup"));
    public static final SoundEvent SPYGLASS_USE = new SoundEvent(Identifier.withDefaultNamespace("item.spyglass.use"));
    public static final SoundEvent SPYGLASS_STOP_USING = new SoundEvent(Identifier.withDefaultNamespace("item.spyglass.stop_using"));
    private SoundEvents() {}
}
