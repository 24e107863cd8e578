/* Stand-in for Minecraft's ToastManager: shows toasts at the top right until they ask to hide. */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private record Shown(Toast toast, long since) {}
    private final List<Shown> visible = new ArrayList<>();

    public void addToast(Toast toast) { visible.add(new Shown(toast, System.currentTimeMillis())); }
    /**
     * This stub fixes the multiplier at 1.0; Minecraft reads it from the notification display time
     * option.
     */
    public double getNotificationDisplayTimeMultiplier() { return 1.0; }
    public List<Toast> toasts() { return visible.stream().map(Shown::toast).toList(); }

    public void extractRenderState(GuiGraphicsExtractor g) {
        int y = 0;
        for (Shown s : new ArrayList<>(visible)) {
            long shownFor = System.currentTimeMillis() - s.since();
            s.toast().update(this, shownFor);
            if (s.toast().getWantedVisibility() == Toast.Visibility.HIDE) {
                visible.remove(s);
                continue;
            }
            g.pose().pushMatrix();
            g.pose().translate(g.guiWidth() - s.toast().width(), y);
            s.toast().extractRenderState(g, Minecraft.getInstance().font, shownFor);
            g.pose().popMatrix();
            y += s.toast().height();
        }
    }
}
