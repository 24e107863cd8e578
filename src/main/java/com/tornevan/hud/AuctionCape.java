/*
 * Paints an animated auction display into a 512×256 dynamic texture and registers it under capeId.
 * renderCape is the only entry point: it throttles calls, creates and registers the texture on
 * first use, repaints every pixel through drawCape and uploads the result. drawCape fills the
 * background, lays out three gradient panels through drawPanel and decorates the first as a rimmed
 * face showing a title, a countdown or the winner's name from drawName, and a time bar. The
 * texture and the last update time are static and shared by all calls.
 */
package com.tornevan.hud;

import com.tornevan.auction.Auctions;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Builds the animated auction texture registered as tornevan:auction_cape.
 */
public final class AuctionCape {
   public static final Identifier capeId = Identifier.fromNamespaceAndPath("tornevan", "auction_cape");

   // Inset of the front face from the canvas edge.
   public static final int padding = 8;
   public static final int textureWidth = 512;
   public static final int textureHeight = 256;

   /**
    * Null until the first call that passes the throttle; after that the same texture is reused for
    * every redraw.
    */
   private static DynamicTexture capeTexture;
   /**
    * Starts at 0, so the first call passes the throttle.
    */
   private static long lastUpdateMs;

   private AuctionCape() {
   }

   /** Re-render the cape texture, at most once every 90 ms. */
   public static void renderCape(Auctions.Auction auction) {
      long now = System.currentTimeMillis();

      // Throttle updates to roughly 11 per second.
      if (now - lastUpdateMs < 90L) {
         return;
      }

      // Registration happens only here, once, so capeId always points at this one texture.
      if (capeTexture == null) {
         capeTexture = new DynamicTexture(() -> "Lethal Client auction cape", textureWidth, textureHeight, true);
         Minecraft.getInstance().getTextureManager().register(capeId, capeTexture);
      }

      // Stamped before drawing so the next 90 ms window is measured from this redraw.
      lastUpdateMs = now;
      drawCape(capeTexture.getPixels(), auction, now);
      // The pixels drawn into the texture's image only reach the registered texture once they are
      // uploaded.
      capeTexture.upload();
   }

   private static void drawCape(NativeImage img, Auctions.Auction auction, long now) {
      // Setting the top byte makes the accent and every color blended from it fully opaque.
      int accent = AccentColors.accentColor() | 0xFF000000;
      int dark = PixelImageTools.blend(accent, 0xFF06040A, 0.82f);
      int deep = PixelImageTools.blend(accent, 0xFF000000, 0.93f);
      int light = PixelImageTools.blend(accent, 0xFFFFFFFF, 0.55f);

      // Phase in seconds that wraps every 100 s; for example, now = 123456789 gives 56789 / 1000 =
      // 56.789.
      float t = (now % 100_000L) / 1000f;

      // Fill the whole canvas with the background color.
      PixelImageTools.fillRect(img, 0, 0, textureWidth, textureHeight, deep);

      // The face is 80×128 at (8,8). The second panel starts one padding past it at 8 + 80 + 8 =
      // 96. The third panel has fixed coordinates.
      int fx = padding;
      int fy = padding;
      int fw = 80;
      int fh = 128;
      drawPanel(img, fx, fy, fw, fh, accent, dark, deep, t, true);
      drawPanel(img, fx + fw + padding, fy, fw, fh, accent, dark, deep, t, false);
      drawPanel(img, 176, 0, 192, 176, accent, dark, deep, t, false);

      // Neon rim drawn onto the face.
      PixelImageTools.fillRect(img, fx, fy, fw, 2, light);
      PixelImageTools.fillRect(img, fx, fy + fh - 2, fw, 2, light);
      PixelImageTools.fillRect(img, fx, fy, 2, fh, light);
      PixelImageTools.fillRect(img, fx + fw - 2, fy, 2, fh, light);

      int cx = fx + fw / 2;
      // A null auction never counts as won, and an ended auction with no bid shows the countdown
      // branch.
      boolean won = auction != null && auction.ended() && auction.hasBid();
      PixelImageTools.drawPixelTextCentered(img, won ? "WINNER" : "AUCTION", cx, fy + 9, 1, light);

      long secs;
      float progress;
      String sub;
      if (auction == null) {
         // With no auction, a demo countdown loops from 75 down to 1. At epoch second 149, 149 %
         // 75 = 74, which gives secs = 1 and progress 1/75.
         secs = 75L - (now / 1000L) % 75L;
         progress = secs / 75f;
         sub = "LETHAL";
      } else {
         secs = auction.secondsLeft();
         progress = auction.progressLeft();
         sub = auction.ended()
            ? (auction.hasBid() ? "SOLD " + Auctions.formatPrice(auction.topBid()).toUpperCase(Locale.ROOT) : "ENDED")
            : (auction.hasBid() ? Auctions.formatPrice(auction.topBid()).toUpperCase(Locale.ROOT) : "NO BIDS");
      }

      // midY is 8 + 64 = 72.
      int midY = fy + fh / 2;
      if (won) {
         drawName(img, auction.topBidder(), cx, midY, fw, light, t, now - auction.endsAt());
         PixelImageTools.drawPixelTextCentered(img, sub, cx, midY + 16, 1, light);
      } else {
         String time = Auctions.formatTime(secs);
         // Picks the largest of scales 4 and 3 that fits the face minus an 8 px margin, and
         // otherwise falls back to 2 even if that is still too wide.
         int ts = PixelImageTools.textWidth(time, 4) <= fw - 8 ? 4
            : PixelImageTools.textWidth(time, 3) <= fw - 8 ? 3 : 2;
         boolean low = auction != null && !auction.ended() && secs <= 10L;
         // During the last 10 s of a running auction, the time flips between red and white every
         // 250 ms.
         boolean blink = low && (now / 250L) % 2L == 0L;
         // At ts = 4 the time sits at 72 − 14 − 4 = 54 and the subtitle at 72 + 14 + 6 = 92.
         PixelImageTools.drawPixelTextCentered(img, time, cx, midY - 7 * ts / 2 - 4, ts, blink ? 0xFFFF4D5E : 0xFFFFFFFF);
         PixelImageTools.drawPixelTextCentered(img, sub, cx, midY + 7 * ts / 2 + 6, 1, light);
      }

      // Time bar along the bottom of the face.
      boolean low = auction != null && !auction.ended() && secs <= 10L;
      int bx = fx + 8;
      int by = fy + fh - 16;
      int bw = fw - 16;
      PixelImageTools.fillRect(img, bx, by, bw, 4, dark);
      // Progress is clamped to [0, 1]; with bw = 64, a progress of 0.5 fills 32 px.
      PixelImageTools.fillRect(img, bx, by, Math.round(bw * Math.max(0f, Math.min(1f, progress))), 4, low ? 0xFFFF4D5E : light);
   }

   /** Animated winner name; names too wide for the face scroll across it as a marquee. */
   private static void drawName(NativeImage img, String name, int cx, int midY, int faceW, int light, float t, long since) {
      String text = name.toUpperCase(Locale.ROOT);
      int maxW = faceW - 8;
      // Base scale is 2 when that fits within faceW − 8, and otherwise 1, even if 1 still
      // overflows.
      int scale = PixelImageTools.textWidth(text, 2) <= maxW ? 2 : 1;
      boolean canGrow = PixelImageTools.textWidth(text, scale + 1) <= maxW;

      // Only after 600 ms since the end does the name pulse up one scale, while sin(t·3.2) exceeds
      // 0.2.
      if (canGrow && since > 600L && Math.sin(t * 3.2) > 0.2) {
         scale++;
      }

      int width = PixelImageTools.textWidth(text, scale);
      int x = cx - width / 2;
      // A name wider than faceW − 4 scrolls left 1 px every 25 ms from the face's right edge. It
      // wraps after width + faceW px so it fully leaves before restarting; with width 120 and
      // faceW 80, that is every 5000 ms.
      if (width > faceW - 4) {
         int span = width + faceW;
         x = cx + faceW / 2 - (int)((since / 25L) % span);
      }

      int top = midY - 7 * scale / 2 - 6;
      for (int i = 0; i < text.length(); i++) {
         // Letters appear 60 ms apart and each eases in over 220 ms; letter 3 starts at 180 ms and
         // is fully in at 400 ms.
         float appear = Math.max(0f, Math.min(1f, (since - i * 60) / 220f));
         if (appear <= 0f) {
            continue;
         }

         int bob = (int)Math.round(Math.sin(t * 7f - i * 0.7) * 2.0);
         // Each letter drops from 10 px below its place to 0 as it appears.
         int pop = (int)((1f - appear) * 10f);
         float shimmer = 0.5f + 0.5f * (float)Math.sin(t * 5f - i * 0.6);

         PixelImageTools.drawPixelText(
            img, String.valueOf(text.charAt(i)), x + i * 6 * scale, top + bob + pop, scale,
            PixelImageTools.blend(0xFFFFD54A, light, shimmer)
         );
      }

      // Ten sparkles sit at fixed pseudo-random spots derived from k, with odd ones moved 44 px
      // lower. Each blinks on while sin(t·4 + k) > 0.55.
      for (int k = 0; k < 10; k++) {
         double seed = k * 12.9898;
         int px = cx - faceW / 2 + 4 + (int)(Math.abs(Math.sin(seed) * 43758.5453) % (faceW - 8));
         int py = midY - 40 + (int)(Math.abs(Math.sin(seed * 1.7) * 23421.631) % 22.0);
         if (k % 2 == 1) {
            py += 44;
         }

         if (Math.sin(t * 4f + k) > 0.55) {
            PixelImageTools.fillRect(img, px, py, 2, 2, 0xFFFFFFFF);
         }
      }
   }

   /**
    * The vertical gradient carries a soft elliptical glow whose center drifts between 20% and 50%
    * of the height. Optional diagonal stripes, 3 px of every 16, slide at 14 px per second.
    */
   private static void drawPanel(NativeImage img, int x0, int y0, int w, int h, int accent, int dark, int deep, float t, boolean stripes) {
      float glowY = (float)(0.35 + 0.15 * Math.sin(t * 1.3));

      for (int y = 0; y < h; y++) {
         float v = (float)y / h;
         int base = PixelImageTools.blend(PixelImageTools.blend(accent, dark, 0.35f), deep, v);

         for (int x = 0; x < w; x++) {
            float u = (float)x / w;
            float dx = u - 0.5f;
            float dy = v - glowY;
            // Glow is 1 at the center and 0 beyond the ellipse; the larger dy weight makes it
            // narrower vertically than horizontally.
            float glow = (float)Math.max(0.0, 1.0 - Math.sqrt(dx * dx * 2.2f + dy * dy * 3.5f) * 1.6f);

            int c = PixelImageTools.blend(base, accent, glow * 0.55f);
            if (stripes && Math.floorMod((int)(x + y - t * 14f), 16) < 3) {
               c = PixelImageTools.blend(c, 0xFFFFFFFF, 0.08f);
            }

            // No bounds check is done here, so callers must keep the rectangle inside the 512×256
            // texture; the third panel ends at x = 368 and y = 176.
            img.setPixel(x0 + x, y0 + y, c);
         }
      }
   }
}
