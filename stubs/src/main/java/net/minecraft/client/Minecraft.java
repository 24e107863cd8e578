/*
 * Stand-in for Minecraft's client singleton. It holds only what the mod and the console use and
 * runs the game's own flow around them: the client tick, the frame (world callbacks, HUD
 * elements, the screen, toasts) painted into an image, joining and leaving a world.
 */
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options(FabricLoader.getInstance().getGameDir());
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public ClientLevel level;
    public LocalPlayer player;
    /** What the crosshair points at (the stand-in has no blocks to pick: the console's aim sets it). */
    public net.minecraft.world.phys.HitResult hitResult;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final User user = new User("Steve", UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()));
    private ClientPacketListener connection;
    private boolean running = true;
    public int mouseX, mouseY;
    private int fps = 60;

    public Minecraft() {
        instance = this;
        gui = new Gui(this);
    }

    public static Minecraft getInstance() { return instance; }

    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    /** The entity the camera follows: the player. */
    public net.minecraft.world.entity.Entity getCameraEntity() { return player; }

    public Window getWindow() { return window; }
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget("main");
    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    /** LevelRenderer's sky renderer (the stand-in has no LevelRenderer). */
    public final net.minecraft.client.renderer.SkyRenderer skyRenderer = new net.minecraft.client.renderer.SkyRenderer(mainRenderTarget);
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();
    public net.minecraft.client.resources.SkinManager getSkinManager() { return skinManager; }
    public User getUser() { return user; }
    public GameProfile getGameProfile() { return new GameProfile(user.getProfileId(), user.getName()); }
    public ClientPacketListener getConnection() { return connection; }
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }
    public int getFps() { return fps; }
    public boolean isRunning() { return running; }
    public void stop() { running = false; }

    public synchronized void execute(Runnable task) { tasks.add(task); }

    public void tick() {
        for (ClientTickEvents.StartTick h : ClientTickEvents.START_CLIENT_TICK.handlers()) h.onStartTick(this);
        runTasks();
        if (gui.screen() != null) gui.screen().tick();
        for (ClientTickEvents.EndTick h : ClientTickEvents.END_CLIENT_TICK.handlers()) h.onEndTick(this);
    }

    private synchronized Runnable pollTask() { return tasks.poll(); }

    /** Runs the queued tasks; the game does so every frame as well as every tick. */
    private void runTasks() {
        Runnable task;
        while ((task = pollTask()) != null) task.run();
    }

    /** Paints one frame: the world's HUD elements, then the open screen and the toasts. */
    public GuiGraphicsExtractor renderFrame() {
        BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(image, window.getGuiScale());
        runTasks();
        com.mojang.blaze3d.systems.RenderSystem.getDevice().passes.clear(); // the device keeps one frame's render passes
        mouseHandler.handleAccumulatedMovement(); // mouse movement since the last frame turns the player
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF000000); // the framebuffer is cleared to black
        if (level != null) {
            skyRenderer.renderSkyPass(level);
            renderLevel();
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF78A7FF); // the sky behind the HUD
            gui.renderScoreboardSidebar(g); // vanilla's HUD layers come before the mods' elements
            for (HudElement e : HudElementRegistry.ELEMENTS.values()) e.extractRenderState(g, getDeltaTracker());
        }
        if (gui.screen() != null) gui.screen().extractRenderState(g, mouseX, mouseY, 1f);
        gui.toastManager().extractRenderState(g);
        return g;
    }

    /** What the world submitted in the last frame (the stand-in records, it does not draw). */
    public SubmitNodeStorage lastLevelSubmissions = new SubmitNodeStorage();

    private void renderLevel() {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        PoseStack poseStack = new PoseStack();
        LevelRenderContext ctx = new LevelRenderContext() {
            @Override public PoseStack poseStack() { return poseStack; }
            @Override public SubmitNodeCollector submitNodeCollector() { return storage; }
        };
        gameRenderer.renderLevel(getDeltaTracker(), poseStack, storage); // camera and entities
        for (LevelRenderEvents.AfterEntities h : LevelRenderEvents.AFTER_ENTITIES.handlers()) h.afterEntities(ctx);
        lastLevelSubmissions = storage;
    }

    /** A chat line from the server, as the client receives it. */
    public void receiveChat(net.minecraft.network.chat.Component message) {
        for (ClientReceiveMessageEvents.Game h : ClientReceiveMessageEvents.GAME.handlers()) h.onReceiveGameMessage(message, false);
    }

    public void joinWorld() {
        level = new ClientLevel();
        player = new LocalPlayer(getGameProfile());
        level.players.add(player);
        connection = new ClientPacketListener();
        connection.addPlayer(player.getGameProfile()); // the server lists the player in the tab list
        gui.setScreen(null);
        for (ClientPlayConnectionEvents.Join h : ClientPlayConnectionEvents.JOIN.handlers()) h.onPlayReady(connection, null, this);
    }

    public void leaveWorld() {
        for (ClientPlayConnectionEvents.Disconnect h : ClientPlayConnectionEvents.DISCONNECT.handlers()) h.onPlayDisconnect(connection, this);
        level = null;
        player = null;
        connection = null;
        gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
    }
}
