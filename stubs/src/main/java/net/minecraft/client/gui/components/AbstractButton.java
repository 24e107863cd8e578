/* Stand-in for Minecraft's AbstractButton: draws its sprite through extractDefaultSprite, then its label. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class AbstractButton extends AbstractWidget {
    private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier SPRITE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/button_highlighted");
    private static final Identifier SPRITE_DISABLED = Identifier.withDefaultNamespace("widget/button_disabled");

    protected AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress(InputWithModifiers input);

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractDefaultSprite(g);
        var font = Minecraft.getInstance().font;
        int tw = font.width(getMessage());
        // The label is centred once with no clipping, so text wider than the button spills over
        // its edges; Minecraft scrolls a label that does not fit.
        g.text(font, getMessage(), getX() + (getWidth() - tw) / 2, getY() + (getHeight() - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    protected void extractDefaultSprite(GuiGraphicsExtractor g) {
        Identifier sprite = !active ? SPRITE_DISABLED : isHoveredOrFocused() ? SPRITE_HIGHLIGHTED : SPRITE;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, getX(), getY(), getWidth(), getHeight());
    }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

    @Override public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused() || !event.isConfirmation()) return false;
        onPress(event);
        return true;
    }
}
