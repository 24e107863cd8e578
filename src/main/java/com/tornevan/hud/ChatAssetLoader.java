/*
 * Remote images for the HUD (Twitch emotes and badges, entrant avatars), cached by URL. The first
 * textureFor(url) starts the download on a daemon thread; the image is decoded there and registered
 * as a DynamicTexture on the client thread, the way SpinWheelHud registers its wheel textures. Until
 * then, and for good after a failure, textureFor returns null.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class ChatAssetLoader {

    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static final Map<String, Asset> assets = new ConcurrentHashMap<>();
    private static final AtomicInteger counter = new AtomicInteger();

    private ChatAssetLoader() {}

    /** One URL's image: the texture once registered, its source size, or the failure. */
    private static final class Asset {
        volatile Identifier texture;
        volatile int width = 1, height = 1;
        volatile boolean failed;
    }

    /** The registered texture for {@code url}, or null while it loads or after it failed. */
    public static Identifier textureFor(String url) {
        return assets.computeIfAbsent(url, ChatAssetLoader::load).texture;
    }

    /** Source width in pixels (1 until loaded). */
    public static int widthOf(String url) {
        Asset a = assets.get(url);
        return a == null ? 1 : a.width;
    }

    /** Source height in pixels (1 until loaded). */
    public static int heightOf(String url) {
        Asset a = assets.get(url);
        return a == null ? 1 : a.height;
    }

    public static boolean isLoadFailed(String url) {
        Asset a = assets.get(url);
        return a != null && a.failed;
    }

    private static Asset load(String url) {
        Asset asset = new Asset();
        Thread thread = new Thread(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(12))
                        .header("User-Agent", "tornevan")
                        .GET().build();
                HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
                if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
                NativeImage img = NativeImage.read(res.body());
                Minecraft.getInstance().execute(() -> {
                    Identifier loc = Identifier.fromNamespaceAndPath("tornevan", "chat/asset_" + counter.incrementAndGet());
                    Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(() -> "tornevan chat asset", img));
                    asset.width = img.getWidth();
                    asset.height = img.getHeight();
                    asset.texture = loc;
                });
            } catch (Exception e) {
                asset.failed = true;
            }
        }, "tornevan-chat-assets");
        thread.setDaemon(true);
        thread.start();
        return asset;
    }
}
