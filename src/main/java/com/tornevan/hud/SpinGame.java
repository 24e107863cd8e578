/*
 * Runs a chat-driven draw. While collecting, each chat bid that exactly matches the configured
 * amount adds one entrant (in MODE_ACTIVE, so does each stream chat message that is the keyword),
 * and a random winner is chosen once at least two have joined, either
 * when startSpin is called or when the collection timer runs out. The entry list is guarded by the
 * class monitor, and volatile flags let rendering code read progress without locking. tick must be
 * called repeatedly, since it fires the timed spin, plays ratchet clicks and ends the spin once
 * its duration has passed. getAngle works the shown rotation out of timestamps alone, so idle
 * drift, eased spin and resting angle join without jumps.
 */
package com.tornevan.hud;

import com.tornevan.auction.Auctions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public final class SpinGame {

    private SpinGame() {}

    public static final int MODE_NONE = 0;
    public static final int MODE_ACTIVE = 1;
    /**
     * addEntry silently drops new names once the list holds this many.
     */
    private static final int MAX_ENTRIES = 300; 
    public static final int TYPE_WHEEL = 0;
    public static final int TYPE_PLINKO = 1;
    public static final int TYPE_LOTTERY = 2;
    public static final int TYPE_HORSE_RACE = 3;
    public static final int TYPE_DRAG_STRIP = 4;
    public static final int TYPE_ICE_BOAT = 5;
    public static final int TYPE_SUMO = 6;
    public static final int TYPE_SLOT = 7;
    public static final int TYPE_CLAW = 8;
    public static final int TYPE_PINATA = 9;
    public static final int TYPE_RANDOM = 10;

    public static final String[] GAME_NAMES = {"Wheel", "Plinko", "Lottery", "Horse Race", "Drag Strip", "Ice Boat", "Sumo", "Slot", "Claw", "Pinata", "Random"};
    /**
     * Indexed by game type, but there is no slot for TYPE_RANDOM, which is why lookups go through
     * clampGameType.
     */
    private static final long[] DURATIONS_MS = {5500L, 3600L, 4600L, 6000L, 4600L, 5000L, 5400L, 4600L, 4600L, 3600L};

    /**
     * A configured type missing from this list is treated like TYPE_RANDOM and replaced by a
     * random pick from it.
     */
    public static final int[] ENABLED_TYPES = {TYPE_WHEEL, TYPE_PLINKO, TYPE_SUMO, TYPE_SLOT};
    private static volatile int currentGame = TYPE_WHEEL;

    public static final int[] COLORS = {
        0xFFFF5C7A, 0xFF4FC9FF, 0xFFFFC24B, 0xFF59D98B, 0xFFB06BFF,
        0xFFFF9A3D, 0xFF4DD0E1, 0xFFE05A8B, 0xFF8BC34A, 0xFF7E86FF,
        0xFFFF7043, 0xFF26C6DA
    };

    public static final class Entrant {
        public final String name;
        public final String platform; 
        public final long addedAt;

        Entrant(String name, String platform) {
            this.name = name;
            this.platform = platform;
            this.addedAt = System.currentTimeMillis();
        }
    }
    /**
     * Only touched inside synchronized methods, and outside callers get a copy from getEntries.
     */
    private static final List<Entrant> entries = new ArrayList<>();
    private static volatile boolean collecting;
    private static volatile boolean spinning;
    /**
     * Set to -1 when no draw exists. It is assigned at spin start, so it is already valid
     * mid-spin, which is why isResultReady also requires spinning to be false.
     */
    private static volatile int winnerIndex = -1;
    private static volatile long lastEntryTime;
    private static volatile String lastEntryName = "";
    private static long spinStartTime;
    private static long spinDuration;
    private static double spinStartAngle;
    private static double spinEndAngle;
    private static double angle;
    private static long collectStartTime;
    /**
     * Radians per millisecond, about 0.22 rad per second, or one turn every 28.6 seconds.
     */
    private static final double IDLE_SPIN_RATE = 0.00022;
    private static double idleAngleBase;
    private static long idleStartTime;
    private static int lastTick = -1;
    private static boolean finishSoundPlayed;
    private static volatile long lastFinishTime;

    public static int getCurrentGame() { return currentGame; }

    public static synchronized List<Entrant> getEntries() { return new ArrayList<>(entries); }
    public static synchronized int getEntryCount() { return entries.size(); }
    public static boolean isCollecting() { return collecting; }
    public static boolean isSpinning() { return spinning; }
    public static long getLastEntryTime() { return lastEntryTime; }

    public static double getAngle() {
        long now = System.currentTimeMillis();
        if (spinning) {
            // Progress is clamped to 0..1, and a zero duration counts as complete so the division
            // never runs on zero.
            float progress = spinDuration <= 0L ? 1f : Math.max(0f, Math.min(1f, (float)(now - spinStartTime) / spinDuration));
            // ease-out cubic
            double ease = 1.0 - Math.pow(1f - progress, 3.0);
            // At half progress the ease is 1 - 0.5³ = 0.875, so the wheel has covered 87.5% of its
            // travel and slows sharply near the end.
            return spinStartAngle + (spinEndAngle - spinStartAngle) * ease;
        }
        if (collecting && winnerIndex < 0) {
            // slow idle rotation while entries are being collected
            return idleAngleBase + (now - idleStartTime) * IDLE_SPIN_RATE;
        }
        return angle;
    }

    public static boolean isSpinFinished() { return spinning && System.currentTimeMillis() >= spinStartTime + spinDuration; }
    public static boolean isResultReady() { return !spinning && winnerIndex >= 0; }
    public static int getWinnerIndex() { return winnerIndex; }
    public static long getLastFinishTime() { return lastFinishTime; }

    /**
     * The bounds check covers a reset that cleared the list after a draw.
     */
    public static synchronized String getWinnerName() {
        return (winnerIndex >= 0 && winnerIndex < entries.size()) ? entries.get(winnerIndex).name : "";
    }

    public static synchronized void setCollecting(boolean c) {
        collecting = c;
        if (c) {
            winnerIndex = -1;
            collectStartTime = System.currentTimeMillis();
            // The drift continues from where the wheel last rested, so starting a collection never
            // snaps the wheel back.
            idleAngleBase = angle;
            idleStartTime = collectStartTime;
        }
    }

    public static synchronized void reset() {
        entries.clear();
        winnerIndex = -1;
        spinning = false;
        angle = 0;
        idleAngleBase = 0;
        idleStartTime = System.currentTimeMillis();
    }

    public static int getSecondsLeft() {
        if (!collecting || ClientSettings.wheelTimer <= 0 || spinning) return -1;
        long elapsed = System.currentTimeMillis() - collectStartTime;
        // Rounds up, so 2.1 seconds remaining shows as 3. A return of -1 means no countdown
        // applies.
        int left = (int) Math.ceil((ClientSettings.wheelTimer * 1000L - elapsed) / 1000.0);
        return Math.max(0, left);
    }

    public static long getCollectMillisLeft() {
        if (!collecting || ClientSettings.wheelTimer <= 0 || spinning) return -1;
        return Math.max(0, ClientSettings.wheelTimer * 1000L - (System.currentTimeMillis() - collectStartTime));
    }

    public static void spin() { startSpin(); }

    public static synchronized void startSpin() {
        int count = entries.size();
        // With fewer than two entrants, or a spin already running, the call does nothing and
        // collecting stays as it was.
        if (count < 2 || spinning) return;
        // Read while collecting, so the spin starts from the idly drifted angle.
        double fromAngle = getAngle();
        collecting = false;
        int type = ClientSettings.chatGameType;
        boolean enabled = false;
        for (int t : ENABLED_TYPES) if (t == type) { enabled = true; break; }
        currentGame = (type == TYPE_RANDOM || !enabled) ? ENABLED_TYPES[(int)(Math.random() * ENABLED_TYPES.length)] : clampGameType(type);
        // The winner is picked uniformly before any animation, and the wheel path below is built
        // to land on it.
        winnerIndex = (int) (Math.random() * count);
        if (currentGame == TYPE_WHEEL) {
            // land the winner's segment centre under the pointer at the top after several full turns
            double seg = Math.PI * 2.0 / count;
            // With 4 entries seg is π/2, so winner 1 centres at 3π/4 and base is -π/2 - 3π/4 =
            // -5π/4, the rotation that brings that centre to -π/2.
            double center = winnerIndex * seg + seg / 2.0;
            double base = -Math.PI / 2.0 - center;
            int turns = 4 + (int) (Math.random() * 3);
            spinStartAngle = fromAngle;
            // Four to six extra turns are subtracted, and the loop then keeps removing full turns
            // until the end is at or below the start, so the wheel always turns the same way.
            spinEndAngle = base - Math.PI * 2.0 * turns;
            while (spinEndAngle > spinStartAngle) spinEndAngle -= Math.PI * 2.0;
        }
        // For the wheel this is 5500 ms plus up to 499 ms of jitter.
        spinDuration = DURATIONS_MS[clampGameType(currentGame)] + (long) (Math.random() * 500);
        spinStartTime = System.currentTimeMillis();
        spinning = true;
        finishSoundPlayed = false;
        // Clearing lastTick makes the first tick of the new spin sound.
        lastTick = -1;
    }

    private static int clampGameType(int type) {
        // Out-of-range values, including TYPE_RANDOM (10), fall back to the wheel.
        return (type >= 0 && type < DURATIONS_MS.length) ? type : TYPE_WHEEL;
    }

    public static float getSpinProgress() {
        // When idle, this reports 1 after a completed draw and 0 before any.
        if (!spinning) return winnerIndex >= 0 ? 1f : 0f;
        return spinDuration <= 0L ? 1f : Math.max(0f, Math.min(1f, (float)(System.currentTimeMillis() - spinStartTime) / spinDuration));
    }

    public static synchronized void tick() {
        // The automatic spin fires only with the timer enabled and at least two entrants.
        if (collecting && !spinning && ClientSettings.wheelTimer > 0 && entries.size() >= 2
                && System.currentTimeMillis() - collectStartTime >= ClientSettings.wheelTimer * 1000L) {
            spin();
        }
        if (spinning) {
            // one tick sound per ratchet step of the eased progress
            float p = getSpinProgress();
            float ease = 1f - (float) Math.pow(1f - p, 3);
            // The eased progress is split into 34 steps, so each spin plays about 34 clicks. They
            // come densest at the start, where the ease rises fastest.
            int tick = (int) (ease * 34f);
            if (tick != lastTick) {
                lastTick = tick;
                playTickSound();
            }
            if (System.currentTimeMillis() >= spinStartTime + spinDuration) {
                spinning = false;
                // The final angle is stored so getAngle's resting branch keeps showing the winner
                // under the pointer.
                angle = spinEndAngle;

                idleAngleBase = spinEndAngle;
                idleStartTime = System.currentTimeMillis();
                lastFinishTime = System.currentTimeMillis();
                // The flag allows one finish sound per spin. startSpin clears it again.
                if (!finishSoundPlayed) {
                    finishSoundPlayed = true;
                    playFinishSound();
                }
            }
        }
    }

    private static void playTickSound() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // The pitch varies randomly between 1.30 and 2.00 so repeated clicks don't sound
        // identical.
        float pitch = 1.30f + (float) (Math.random() * 0.7f);
        try {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_HAT.value(), pitch, 0.5f));
        } catch (Exception ignored) {}
    }

    private static void playFinishSound() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        try {
            // Two sounds are layered for the finish. Any exception from the sound manager is
            // swallowed, so the game state is already final either way.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.9f));
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.PLAYER_LEVELUP, 1.2f, 0.7f));
        } catch (Exception ignored) {}
    }

    /**
     * A stream chat line from ChatRelay (on its socket thread). In MODE_ACTIVE, a message that is
     * the keyword (case ignored) enters its author, as handleChatLine does for game-chat bids.
     */
    public static void onMessage(String platform, String user, String message) {
        if (ClientSettings.wheelMode != MODE_ACTIVE || !collecting || spinning) return;
        if (!message.trim().equalsIgnoreCase(ClientSettings.wheelKeyword.trim())) return;
        addEntry(user, platform, false);
    }

    public static void handleChatLine(String chat) {
        // Chat is ignored unless a collection is open and no spin is running.
        if (!collecting || spinning) return;
        var m = Auctions.matchBid(Auctions.clean(chat));
        if (m == null) return;
        // Spaces are stripped first, so an amount with separators parses as one number.
        long bid = Auctions.parseAmount(m.group("amount").replace(" ", ""));
        // The required amount is at least 1, even if the configured text parses to zero or less.
        long need = Math.max(1L, Auctions.parseAmount(ClientSettings.wheelAmount.trim()));
        // Only an exact match enters, so overbids and underbids are ignored.
        if (bid != need) return;
        addEntry(m.group("name"), "game", false);
    }

    private static synchronized void addEntry(String name, String platform, boolean allowDuplicate) {
        // Spinning is checked again under the lock, because handleChatLine's own check is not
        // synchronized.
        if (spinning || entries.size() >= MAX_ENTRIES) return;
        name = name.trim();
        if (name.isEmpty()) return;
        if (!allowDuplicate) {
            // Duplicate names are compared case-insensitively, so the first spelling seen is the
            // one kept.
            for (Entrant e : entries) if (e.name.equalsIgnoreCase(name)) return;
        }

        entries.add(new Entrant(name, platform));
        lastEntryTime = System.currentTimeMillis();
        lastEntryName = name;
    }

    public static String getLastEntryName() { return lastEntryName; }

    /**
     * floorMod wraps negative indexes as well, so -1 maps to the last colour.
     */
    public static int colorFor(int index) { return COLORS[Math.floorMod(index, COLORS.length)]; }
}
