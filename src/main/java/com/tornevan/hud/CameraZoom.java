/*
 * Keeps client-side zoom and freelook state in static fields shared by a per-tick input pass and a
 * per-frame easing pass. tick reads the two key mappings, gates them on License.isUsable, a
 * present player and ClientSettings flags, then flips zoomActive and freelookActive and saves or
 * restores the camera type. advanceZoom turns zoomActive, scrollSteps and elapsed wall time into
 * the zoomFactor that getInverseZoom reports, so it must run every frame for the ease to move.
 * onScroll only counts while zoomed, while rotateCamera turns the saved angles whenever it is
 * called.
 */
package com.tornevan.hud;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * OptiFine-style camera zoom + freelook.
 *
 * <p>The zoom factor eases between 1x and {@link ClientSettings#zoomAmount}
 * using an ease-out-expo curve for the way in and its mirror for the way out.
 * While zoomed, the {@link #onScroll scroll wheel} multiplies the zoom by
 * {@link #scrollBase} per step. {@link #advanceZoom()} is driven by the frame
 * clock, so the transition is independent of the tick rate.
 *
 * <p>Freelook saves the player's yaw, pitch and camera type, optionally switches
 * to third person, and lets mouse movement turn the saved angles independently
 * of the player. Leaving freelook restores the saved camera type.
 */
public final class CameraZoom {

    /**
     * Assigned outside this class; tick dereferences both without a null check, so they must be
     * set before the first tick.
     */
    public static KeyMapping freelookKey;
    public static KeyMapping zoomKey;

    private CameraZoom() {}

    // --- freelook state ----------------------------------------------------
    private static boolean freelookActive;
    /**
     * Latched state for toggle mode; cleared whenever hold mode runs or freelook ends, so a later
     * switch back to toggle mode starts off.
     */
    private static boolean freelookToggled;
    /**
     * Captured from the player on entering freelook and afterwards turned only by rotateCamera;
     * nothing here writes these angles back to the player.
     */
    private static float savedYaw;
    private static float savedPitch;
    /**
     * Null until freelook first starts, which is why the restore step checks it.
     */
    private static CameraType savedCameraType;

    // --- zoom state --------------------------------------------------------
    private static boolean zoomActive;
    /**
     * Same latch as freelookToggled, also cleared when zoom is released or disabled.
     */
    private static boolean zoomToggled;
    /** Signed scroll steps applied to the zoom (+ zooms in, - zooms out). */
    private static int scrollSteps;
    /**
     * Last value written by advanceZoom; it stays 1.0 until the first frame, so getInverseZoom
     * reports 1.0 before then.
     */
    private static double zoomFactor = 1.0;
    /**
     * Zero means no earlier frame, so the first advanceZoom call uses a dt of 0.
     */
    private static long lastNanos;

    // Seconds for the base zoom to ease fully in (smooth mode).
    private static final double zoomInSeconds = 1.0;
    /**
     * Full progress drains in 0.5 s on release, against 1.0 s to fill on press.
     */
    private static final double zoomOutSeconds = 0.5; // faster ease-out
    // Scroll zoom is exponential and relative to the base zoom: each step
    // multiplies (in) or divides (out) the zoom by this factor.
    private static final double scrollBase = 1.5;
    /**
     * Linear time fraction before easing; it moves by dt divided by the in or out duration.
     */
    private static double zoomProgress;    // 0 = unzoomed, 1 = fully zoomed (eased)
    /**
     * Survives the release ease and is reset to 1.0 only once progress has fully drained.
     */
    private static double scrollZoom = 1.0; // scroll multiplier (eased from 1)
    /** Effective zoom multiplier for this frame (1.0 = no zoom), real-time eased. */
    public static double advanceZoom() {
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stall does not jump the ease in one frame; a 0.5 s hitch
        // counts as 0.1 s, moving progress 0.1 in or 0.2 out.
        double dt = lastNanos == 0L ? 0.0 : Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;
        boolean smooth = ClientSettings.zoomSmooth;

        // Zoom in snappily (ease-out-expo); zoom out with the mirrored ease-in so
        // the release starts slowly and speeds up. Without smoothing, jump to the end.
        zoomProgress = zoomActive
                ? (smooth ? Math.min(1.0, zoomProgress + dt / zoomInSeconds) : 1.0)
                : (smooth ? Math.max(0.0, zoomProgress - dt / zoomOutSeconds) : 0.0);
        // One curve both ways, so a key change mid-ease carries on from the same zoom; run
        // backwards it starts slowly on release. Progress 0.5 already gives 1 - 2^-5 ≈ 0.969.
        double eased = easeOutExpo(zoomProgress); // slow-start out, mirrored in time

        // Scroll zoom: exponential (1.5^steps). Eases toward the target in smooth
        // mode (frame-rate independent), otherwise snaps to it.
        double scrollTarget = Math.pow(scrollBase, scrollSteps);
        // Each frame closes the fraction 1 - e^(-10 dt) of the gap, about 15% at 60 fps (dt ≈
        // 0.0167), so the approach depends on elapsed time rather than frame count; e.g.
        // scrollSteps 2 targets 2.25.
        scrollZoom += (scrollTarget - scrollZoom)
                * (smooth ? (1.0 - Math.exp(-10.0 * dt)) : 1.0);

        // Scroll multiplier scales the configured zoom, never below 1x; the eased
        // progress blends from no zoom to that full value.
        double full = Math.max(1.0, ClientSettings.zoomAmount * scrollZoom);
        // Linear blend from 1 to full by eased; zoomAmount 4 with scrollZoom 2.25 gives full 9,
        // and eased 0.5 then gives 5, so the result always stays at or above 1.
        zoomFactor = 1.0 + (full - 1.0) * eased;
        // Waiting for progress to reach 0 keeps the scrolled magnitude throughout the zoom-out.
        if (!zoomActive && zoomProgress <= 0.0) scrollZoom = 1.0; // fresh next time
        return zoomFactor;
    }

    /** easeOutExpo: fast at the start, smoothly settling at the end. */
    private static double easeOutExpo(double t) {
        // Clamps at t ≥ 1 because the formula alone would stop about 0.001 short of 1.
        return t >= 1.0 ? 1.0 : 1.0 - Math.pow(2.0, -10.0 * t);
    }

    /** Reciprocal of the current zoom factor (1.0 when not zoomed). */
    public static double getInverseZoom() {
        // zoomFactor never drops below 1 as built in advanceZoom, so this returns a value in (0,
        // 1].
        return zoomFactor > 1.0 ? 1.0 / zoomFactor : 1.0;
    }

    // =======================================================================
    // Per-tick update
    // =======================================================================
    public static void tick(Minecraft mc) {
        // Checked once and applied to both features, so losing the player or the licence check
        // ends both on the same tick.
        boolean allowed = License.isUsable() && mc.player != null;

        // ---- Freelook ----
        boolean wantLook;
        if (ClientSettings.freelookToggle) {
            while (freelookKey.consumeClick()) freelookToggled = !freelookToggled;
            wantLook = freelookToggled;
        } else {
            // Hold mode still drains buffered clicks so they are not replayed as toggles if the
            // setting later changes.
            while (freelookKey.consumeClick()) { /* drain */ }
            freelookToggled = false;
            wantLook = freelookKey.isDown();
        }
        wantLook = wantLook && allowed && ClientSettings.freelookEnabled;

        // Entry edge only: angles and camera type are captured once, so rotateCamera's changes are
        // not overwritten on later ticks.
        if (wantLook && !freelookActive) {
            freelookActive = true;
            savedYaw = mc.player.getYRot();
            savedPitch = mc.player.getXRot();
            savedCameraType = mc.options.getCameraType();
            // Optionally switch to third person when entering freelook from first person.
            if (ClientSettings.freelookThirdPerson && savedCameraType.isFirstPerson()) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        } else if (!wantLook && freelookActive) {
            freelookActive = false;
            freelookToggled = false;
            // Restores the entry camera type even if it was changed during freelook; the saved
            // angles are left as they are.
            if (savedCameraType != null) mc.options.setCameraType(savedCameraType);
        }

        // ---- Zoom ----
        boolean wantZoom;
        if (ClientSettings.zoomToggle) {
            while (zoomKey.consumeClick()) zoomToggled = !zoomToggled;
            wantZoom = zoomToggled;
        } else {
            while (zoomKey.consumeClick()) { /* drain */ }
            zoomToggled = false;
            wantZoom = zoomKey.isDown();
        }
        wantZoom = wantZoom && allowed && ClientSettings.zoomEnabled;
        // Releasing/disabling zoom resets the scroll-zoom so it doesn't carry over.
        if (!wantZoom && zoomActive) {
            // Runs on the release edge, before zoomActive changes; advanceZoom still eases
            // scrollZoom back toward 1 during the zoom-out.
            scrollSteps = 0;
            zoomToggled = false;
        }
        // Spyglass cue on each transition into or out of zoom.
        if (wantZoom != zoomActive && ClientSettings.zoomSound) {
            // Fires only where wantZoom differs from last tick's zoomActive, so holding the key
            // plays the cue once.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    wantZoom ? SoundEvents.SPYGLASS_USE : SoundEvents.SPYGLASS_STOP_USING, 1.0f, 1.0f));
        }
        // Written last so that the edge checks above compare against the previous tick's state.
        zoomActive = wantZoom;
    }

    // =======================================================================
    // Freelook accessors
    // =======================================================================
    public static boolean isFreelooking() {
        return freelookActive;
    }

    public static float getSavedYaw() {
        return savedYaw;
    }

    public static float getSavedPitch() {
        return savedPitch;
    }

    /** Apply raw mouse delta to the frozen freelook angles (clamps pitch). */
    public static void rotateCamera(double dx, double dy) {
        // 0.15 degrees per unit of raw delta; yaw is not wrapped and can grow past ±180.
        savedYaw += (float) dx * 0.15f;
        // Pitch is held to straight up or down; saved 85 with dy 50 gives 92.5, clamped to 90.
        savedPitch = Mth.clamp(savedPitch + (float) dy * 0.15f, -90.0f, 90.0f);
    }

    // =======================================================================
    // Zoom accessors
    // =======================================================================
    public static boolean isZoomed() {
        return zoomActive;
    }

    /**
     * Scroll wheel while zoomed: scrolling up zooms deeper, scrolling down zooms
     * back out. Returns true if it consumed the scroll (so the hotbar doesn't
     * also scroll).
     */
    public static boolean onScroll(double amount) {
        // Returning false leaves the event to normal handling; a zero amount is never counted.
        if (!zoomActive || !ClientSettings.zoomScroll || amount == 0.0) return false;
        // One step per scroll event, clamped to -3..10 steps.
        scrollSteps = Mth.clamp(scrollSteps + (amount > 0.0 ? 1 : -1), -3, 10);
        return true;
    }

}
