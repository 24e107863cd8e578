/*
 * Shows a temporary game toast with a title, a description and a badge icon. show builds a toast
 * and queues it with the client's toast manager. The manager then polls update, which decides when
 * the toast should hide, and calls extractRenderState to draw the frame, texts and icon.
 */
package com.tornevan.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class NotificationToast implements Toast {
   private static final Identifier frameSprite = Identifier.withDefaultNamespace("toast/advancement");
   private static final Identifier badgeIcon = ModResources.modIdentifier("textures/font/badge_member.png");

   private final Component title;
   private final Component description;
   private final long displayMs;
   /**
    * Starts hidden and is set by update on every poll.
    */
   private Toast.Visibility visibility = Toast.Visibility.HIDE;

   private NotificationToast(Component title, Component description, long displayMs) {
      this.title = title;
      this.description = description;
      this.displayMs = displayMs;
   }

   public static void show(String title, String description) {
      // The default display time is 5000 ms.
      show(title, description, 5000L);
   }

   public static void show(String title, String description, long displayMs) {
      Minecraft mc = Minecraft.getInstance();
      mc.gui.toastManager().addToast(new NotificationToast(
         Component.literal(title),
         Component.literal(description),
         displayMs
      ));
   }

   public Toast.Visibility getWantedVisibility() {
      return this.visibility;
   }

   public void update(ToastManager toastManager, long fullyVisibleForMs) {
      // Hides once the fully visible time reaches displayMs times the manager's multiplier; for
      // example, 5000 ms with a multiplier of 2 stays for 10000 ms.
      this.visibility = fullyVisibleForMs >= this.displayMs * toastManager.getNotificationDisplayTimeMultiplier()
         ? Toast.Visibility.HIDE
         : Toast.Visibility.SHOW;
   }

   public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs) {
      graphics.blitSprite(RenderPipelines.GUI_TEXTURED, frameSprite, 0, 0, this.width(), this.height());
      // Text starts at x = 30, which leaves room for the 16 px badge drawn at x = 8.
      graphics.text(font, this.title, 30, 7, 0xFF7DD3FC, false);
      graphics.text(font, this.description, 30, 18, 0xFFFFFFFF, false);
      ModResources.blitTexture(graphics, badgeIcon, 8, 8, 16, 16, 64, 64);
   }
}
