/*
 * Keeps the player's capes as PNG files in a config folder. reload syncs an insertion-ordered map
 * of file name to registered texture with that folder, loading new files and releasing the
 * textures of removed ones. The selection lives in ClientSettings.cape and lastCape, and the
 * lookups let an animated cape or a running, uncancelled auction cape take precedence. An upload
 * runs a native file dialog on a daemon thread and hands the bytes back to the game thread, where
 * a CapeEditor holds a movable 5:8 crop. Saving writes that crop through PixelImageTools, reloads
 * the folder and selects the new file. Status messages are kept for 3.5 seconds for the UI to
 * poll.
 */
package com.tornevan.hud;

import com.tornevan.TorneVanClient;
import com.tornevan.auction.Auctions;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** The player's capes: picture files in config/tornevan/capes (max 5).
 *  One cape is selected at a time; a live auction cape overrides it while it
 *  runs. New pictures are cropped to a 5:8 frame before saving, and pictures
 *  that are not 2:1 are padded into the 64x32 cape layout. */
public final class CapeManager {
    public static final Path capesDir = FabricLoader.getInstance().getConfigDir()
            .resolve("tornevan").resolve("capes");
    /**
     * Checked only before the upload picker opens; reload loads every PNG in the folder regardless
     * of count.
     */
    public static final int MAX_CAPES = 5;

    /** The preview texture of the crop editor. */
    private static final Identifier UPLOAD_TEXTURE = Identifier.fromNamespaceAndPath(
            "tornevan", "cape_upload");

    /**
     * Keyed by file name; entries keep their first insertion order, and files new to a reload are
     * appended in sorted path order.
     */
    private static final Map<String, CapeEntry> capes = new LinkedHashMap<>();
    /**
     * Set at the start of reload even when it fails, so getters do not retry the disk on every
     * call.
     */
    private static boolean loaded;

    private CapeManager() {
    }

    /**
     * Width and height are those of the registered texture, after padToTwoToOne.
     */
    public static final class CapeEntry {
        private final String fileName;
        private final Identifier texture;
        private final int width;
        private final int height;

        CapeEntry(String fileName, Identifier texture, int width, int height) {
            this.fileName = fileName;
            this.texture = texture;
            this.width = width;
            this.height = height;
        }

        public String fileName() {
            return fileName;
        }

        public Identifier texture() {
            return texture;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }

    public static List<CapeEntry> getCapes() {
        if (!loaded) {
            reload();
        }
        // A copy, so callers can iterate while delete or rename reload the map.
        return new ArrayList<>(capes.values());
    }

    public static boolean isFull() {
        // Counts loaded entries, so PNGs that failed to load do not use up a slot.
        return getCapes().size() >= MAX_CAPES;
    }

    /** The cape drawn this frame: a live auction cape beats the selection. */
    public static Identifier getActiveTexture() {
        if (ClientSettings.auctionCape) {
            Auctions.Auction auction = Auctions.getActiveAuction();
            if (auction != null && !auction.cancelled()) {
                // The auction cape is redrawn on every call before its id is returned.
                AuctionCape.renderCape(auction);
                return AuctionCape.capeId;
            }
        }
        // An animated cape is stored by name in ClientSettings.cape; anything else is looked up as
        // a file, and null means no cape.
        if (AnimatedCapes.isAnimated(ClientSettings.cape)) {
            return AnimatedCapes.getCapeTexture(ClientSettings.cape);
        }
        CapeEntry selected = getSelectedCape();
        return selected == null ? null : selected.texture();
    }

    /** The animated cape name drawn this frame, or null for a static cape or no
     *  override at all. A selected animated cape is used directly; with no
     *  selection, the last cape is used while a live auction cape runs. */
    public static String getEquippedName() {
        if (AnimatedCapes.isAnimated(ClientSettings.cape)) {
            return ClientSettings.cape;
        }
        // The last cape is used only when nothing is selected, the auction cape option is on, and
        // that last cape is animated.
        if (ClientSettings.cape.isEmpty() && ClientSettings.auctionCape
                && AnimatedCapes.isAnimated(ClientSettings.lastCape)) {
            Auctions.Auction auction = Auctions.getActiveAuction();
            if (auction != null && !auction.cancelled()) {
                return ClientSettings.lastCape;
            }
        }
        return null;
    }

    public static CapeEntry getSelectedCape() {
        String name = ClientSettings.cape;
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (!loaded) {
            reload();
        }
        return capes.get(name);
    }

    /** The selected cape, or, with no selection while a live auction cape runs,
     *  the last cape used. */
    public static CapeEntry resolveSelectedCape() {
        CapeEntry selected = getSelectedCape();
        if (selected == null && ClientSettings.auctionCape
                && !ClientSettings.lastCape.isEmpty()) {
            Auctions.Auction auction = Auctions.getActiveAuction();
            if (auction != null && !auction.cancelled()) {
                // May still be null when the remembered file no longer has an entry.
                selected = capes.get(ClientSettings.lastCape);
            }
        }
        return selected;
    }

    /** Selects a cape (empty string removes it). */
    public static void select(String fileName) {
        // null is treated as clearing the selection.
        ClientSettings.cape = fileName == null ? "" : fileName;
        if (!ClientSettings.cape.isEmpty()) {
            // Remembered as the last cape used.
            ClientSettings.lastCape = ClientSettings.cape;
        }
        // Persists both the selection and the remembered last cape.
        ClientSettings.save();
    }

    public static void reload() {
        loaded = true;
        try {
            Files.createDirectories(capesDir);
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not create {}", capesDir, e);
            return;
        }

        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.list(capesDir)) {
            // Only files ending in .png, case ignored, in sorted path order.
            s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .sorted().forEach(files::add);
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not list {}", capesDir, e);
        }

        // Keep textures of capes that are still on disk, drop removed ones.
        List<String> present = new ArrayList<>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            present.add(name);
            // A name already in the map is not read again, so its texture stays as first loaded
            // until the entry is dropped.
            if (!capes.containsKey(name)) {
                CapeEntry entry = loadCape(file);
                // A file that fails to load gets no entry and is tried again on the next reload.
                if (entry != null) {
                    capes.put(name, entry);
                }
            }
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<>(capes.keySet())) {
            if (!present.contains(name)) {
                // Releases the texture of a file that is no longer in the folder.
                Minecraft.getInstance().getTextureManager().release(capes.remove(name).texture());
            }
        }
    }

    private static CapeEntry loadCape(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = padToTwoToOne(NativeImage.read(in));
            // Identifier paths take only lowercase letters, digits and a few symbols, so
            // everything else becomes an underscore: "My Cape.png" gives "my cape.png" lowercased,
            // then "my_cape.png".
            String key = file.getFileName().toString().toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9_.-]", "_");
            Identifier id = Identifier.fromNamespaceAndPath(
                    "tornevan", "capes/" + key);
            int width = image.getWidth();
            int height = image.getHeight();
            Minecraft.getInstance().getTextureManager().register(id,
                    new DynamicTexture(() -> "Lethal Client cape " + key, image));
            return new CapeEntry(file.getFileName().toString(), id, width, height);
        } catch (IOException | RuntimeException e) {
            TorneVanClient.LOGGER.warn("Could not load cape {}", file, e);
            return null;
        }
    }

    /** Leaves a 2:1 image as it is; anything else is copied into the top-left
     *  corner of a 64x32 image scaled by its height, and the original is closed. */
    private static NativeImage padToTwoToOne(NativeImage image) {
        if (image.getWidth() == image.getHeight() * 2) {
            return image;
        }
        // The canvas scales with the source height. Example: a 128x128 image gives scale 7, a
        // 448x224 canvas, and the 128x128 pixels copied into its top-left. A 10x16 image gives
        // scale 1 and a 64x32 canvas.
        int scale = Math.max(1, image.getHeight() / 17);
        // Created zero-filled, so the area not covered by the source stays transparent.
        NativeImage fixed = new NativeImage(64 * scale, 32 * scale, true);
        for (int y = 0; y < Math.min(image.getHeight(), fixed.getHeight()); y++) {
            for (int x = 0; x < Math.min(image.getWidth(), fixed.getWidth()); x++) {
                fixed.setPixel(x, y, image.getPixel(x, y));
            }
        }
        // Only the padded copy is kept, so the source is closed here.
        image.close();
        return fixed;
    }

    // ---- Upload ----

    public static final class CapeEditor {
        /**
         * The full source picture, kept for cropping and closed by discardPendingUpload.
         */
        public final NativeImage image;
        public String name;
        /** The largest crop at this aspect ratio: the zoom-1 frame. */
        private final int baseWidth;
        private final int baseHeight;
        /** Crop position and size in source pixels (aspect ratio fixed). */
        public int cropWidth;
        public int cropHeight;
        public int cropX;
        public int cropY;
        public float zoom = 1f;

        /**
         * 0.625 is the 5:8 width-to-height ratio. Example: 1000x800 is wider, so the crop is
         * 500x800 at x 250, y 0. A 400x1000 image is narrower, so the crop is 400x640 at y 180.
         * The crop always fits inside the image.
         */
        CapeEditor(NativeImage image, String suggestedName) {
            this.image = image;
            this.name = suggestedName;
            int width = image.getWidth();
            int height = image.getHeight();
            if ((float) width / height > PixelImageTools.CROP_ASPECT) {
                cropHeight = height;
                cropWidth = Math.max(1, Math.round(height * PixelImageTools.CROP_ASPECT));
            } else {
                cropWidth = width;
                cropHeight = Math.max(1, Math.round(width / PixelImageTools.CROP_ASPECT));
            }
            baseWidth = cropWidth;
            baseHeight = cropHeight;
            cropX = (width - cropWidth) / 2;
            cropY = (height - cropHeight) / 2;
        }

        /** Zooms into the image (1x to 5x), centered on the current frame. */
        public void setZoom(float z) {
            // Sizes are always worked out from the zoom-1 frame, so repeated zooming does not
            // drift. Example: a 500x800 base at zoom 2 gives 250x400, re-centered on the old
            // midpoint. Floors of 4 and 6 keep the frame from vanishing.
            zoom = Math.max(1f, Math.min(5f, z));
            int midX = cropX + cropWidth / 2;
            int midY = cropY + cropHeight / 2;
            cropWidth = Math.max(4, Math.round(baseWidth / zoom));
            cropHeight = Math.max(6, Math.round(baseHeight / zoom));
            setCropPosition(midX - cropWidth / 2, midY - cropHeight / 2);
        }

        public Identifier getPreviewTexture() {
            return UPLOAD_TEXTURE;
        }

        public void setCropPosition(int x, int y) {
            // Clamps the frame inside the image; since the crop never exceeds the image, the
            // result is never negative.
            cropX = Math.max(0, Math.min(image.getWidth() - cropWidth, x));
            cropY = Math.max(0, Math.min(image.getHeight() - cropHeight, y));
        }
    }

    /**
     * pendingUpload is set on the game thread via execute; picking is volatile because the picker
     * thread clears it.
     */
    private static CapeEditor pendingUpload;
    private static volatile boolean picking;

    public static CapeEditor getPendingUpload() {
        return pendingUpload;
    }

    public static void openUploadPicker() {
        // Only one dialog or staged upload at a time.
        if (picking || pendingUpload != null) {
            return;
        }
        if (isFull()) {
            showMessage("All 5 slots are full. Delete a cape first.");
            return;
        }
        // Set before the thread starts, so clicks while the dialog is open are ignored; the
        // finally block always clears it.
        picking = true;
        Thread t = new Thread(() -> {
            try {
                String chosen;
                // The filter strings live on the MemoryStack and are freed when the block ends,
                // after the blocking dialog has returned.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(3);
                    filters.put(stack.UTF8("*.png"));
                    filters.put(stack.UTF8("*.jpg"));
                    filters.put(stack.UTF8("*.jpeg"));
                    filters.flip();
                    chosen = TinyFileDialogs.tinyfd_openFileDialog(
                            "Choose a picture for your cape", "", filters, "Images", false);
                }
                // null means the dialog was cancelled; no message is shown.
                if (chosen == null) {
                    return;
                }
                pictureChosen(chosen);
            } catch (IOException | RuntimeException e) {
                TorneVanClient.LOGGER.warn("Cape upload failed", e);
                Minecraft.getInstance().execute(() -> showMessage("Could not open that picture"));
            } finally {
                picking = false;
            }
        }, "Lethal Client cape picker");
        // Daemon, so an open dialog does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /** The picture chosen in the dialog: read here, then staged for cropping on the game thread. */
    public static void pictureChosen(String chosen) throws IOException {
        byte[] read = Files.readAllBytes(Path.of(chosen));
        // NativeImage reads only PNG, so any other picture the dialog offers (JPEG) is turned into
        // PNG first; bytes ImageIO can't read are passed on as they are and refused there.
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(read));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        byte[] bytes = decoded != null && ImageIO.write(decoded, "png", png) ? png.toByteArray() : read;
        // Strips the last extension for the suggested name: "sunset.jpg" becomes "sunset".
        String base = Path.of(chosen).getFileName().toString().replaceAll("\\.[A-Za-z0-9]+$", "");
        // Staging runs on the game thread so the texture is registered there, not on the
        // picker thread.
        Minecraft.getInstance().execute(() -> stageUpload(bytes, base));
    }

    /** Start a crop directly from a file on disk (dev tool for iterating on the crop editor). */
    public static void devCropUpload(Path file) {
        try {
            stageUpload(Files.readAllBytes(file), "Sunset");
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("dev crop failed", e);
        }
    }

    private static void stageUpload(byte[] bytes, String name) {
        try {
            NativeImage image = NativeImage.read(bytes);
            // The preview is a separate copy handed to the texture, so releasing the texture and
            // closing the editor's source image do not affect each other.
            NativeImage preview = new NativeImage(image.getWidth(), image.getHeight(), false);
            preview.copyFrom(image);
            Minecraft.getInstance().getTextureManager().register(UPLOAD_TEXTURE,
                    new DynamicTexture(() -> "Lethal Client cape upload", preview));
            // A blank suggested name falls back to "Cape".
            pendingUpload = new CapeEditor(image, name.isBlank() ? "Cape" : name);
        } catch (IOException | RuntimeException e) {
            TorneVanClient.LOGGER.warn("Could not read picture", e);
            showMessage("That picture could not be read (use PNG)");
        }
    }

    /** Writes the crop as a new cape, selects it, and closes the crop view. */
    public static void saveEditedCape() {
        CapeEditor editor = pendingUpload;
        if (editor == null) {
            return;
        }
        // Cleaned first, then made unique against existing files, so saving never overwrites a
        // cape.
        String name = uniqueFileName(sanitizeName(editor.name));
        // The built frame is closed by the try block once written.
        try (NativeImage cape = PixelImageTools.buildFrame(editor.image,
                editor.cropX, editor.cropY, editor.cropWidth, editor.cropHeight)) {
            Files.createDirectories(capesDir);
            cape.writeToFile(capesDir.resolve(name + ".png"));
        } catch (IOException | RuntimeException e) {
            TorneVanClient.LOGGER.warn("Could not save cape", e);
            showMessage("Could not save the cape");
            // Nothing was written, so the crop view stays open and the selection is left alone.
            return;
        }
        discardPendingUpload();
        reload();
        // Selected after reload so getSelectedCape finds the new entry.
        select(name + ".png");
        showMessage("Cape saved and equipped");
    }

    public static void discardPendingUpload() {
        if (pendingUpload != null) {
            pendingUpload.image.close();
            pendingUpload = null;
            Minecraft.getInstance().getTextureManager().release(UPLOAD_TEXTURE);
        }
    }

    /** Renames a cape file, keeping it selected if it was selected. Returns
     *  false when the new name is invalid or taken, or the file could not be moved. */
    public static boolean rename(CapeEntry cape, String newName) {
        String clean = sanitizeName(newName);
        if (clean.isEmpty()) {
            return false;
        }
        String file = clean + ".png";
        // Renaming to the current name counts as success with no file change.
        if (file.equals(cape.fileName())) {
            return true;
        }
        if (Files.exists(capesDir.resolve(file))) {
            showMessage("A cape with that name already exists");
            return false;
        }
        try {
            Files.move(capesDir.resolve(cape.fileName()), capesDir.resolve(file));
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not rename cape", e);
            return false;
        }
        // The old entry goes before reload, so its release can't drop the new name's texture when
        // both names give the same id ("Cape" and "cape").
        capes.remove(cape.fileName());
        Minecraft.getInstance().getTextureManager().release(cape.texture());
        // Worked out before reload; select then points both the selection and the last cape at the
        // new file.
        boolean wasSelected = cape.fileName().equals(ClientSettings.cape);
        reload();
        if (wasSelected) {
            select(file);
        }
        return true;
    }

    private static String sanitizeName(String name) {
        // Removes characters Windows forbids in file names and collapses whitespace: " my:cape  1
        // " becomes "mycape 1".
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "").replaceAll("\\s+", " ");
    }

    /**
     * Example: with "Cape.png" and "Cape 2.png" on disk this returns "Cape 3"; an empty base
     * becomes "Cape".
     */
    private static String uniqueFileName(String base) {
        String stem = base.isEmpty() ? "Cape" : base;
        String name = stem;
        int i = 2;
        while (Files.exists(capesDir.resolve(name + ".png"))) {
            name = stem + " " + i++;
        }
        return name;
    }

    public static void delete(CapeEntry cape) {
        try {
            Files.deleteIfExists(capesDir.resolve(cape.fileName()));
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not delete cape {}", cape.fileName(), e);
        }
        // Deleting the selected cape clears the selection but keeps lastCape.
        if (cape.fileName().equals(ClientSettings.cape)) {
            select("");
        }
        reload();
    }

    private static String message = "";
    private static long messageUntil;

    private static void showMessage(String text) {
        message = text;
        // The message shows for 3.5 seconds; a newer message replaces it and restarts the timer.
        messageUntil = System.currentTimeMillis() + 3500;
    }

    public static String getMessage() {
        return System.currentTimeMillis() < messageUntil ? message : "";
    }
}
