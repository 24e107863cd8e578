/*
 * Draws the chat games other than the segment wheel inside the box SpinWheelHud gives (170×170 at
 * (6, 6) in panel units). Every game is a pure function of the round state: the winner was picked
 * before the animation, progress runs 0 to 1 over the spin, and each game is laid out so that at
 * progress 1 it shows the winner (the ball in its slot, the last fighter in the ring, the reel on
 * its name, first over the line, the prize in the claw, the name out of the pinata). With no
 * winner (-1) and no spin the game stands still, with a little idle motion. With many entrants a
 * window of them that holds the winner is shown. Colours come from SpinGame.colorFor.
 */
package com.tornevan.hud;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

public final class MinigameRenderer {

    private MinigameRenderer() {}

    private static final int TEXT = 0xFFE7EAF0;
    private static final int DIM = 0xFF8A93A6;
    private static final int GOLD = 0xFFFFC24B;

    public static void renderMinigame(GuiGraphicsExtractor g, int game, List<SpinGame.Entrant> entries, int n,
                                      int winnerIndex, float progress, boolean spinning, int x, int y, int w, int h) {
        // A winner outside the list (none picked yet, or the list was reset) shows the game at rest.
        int winner = winnerIndex >= 0 && winnerIndex < n ? winnerIndex : -1;
        float p = winner < 0 ? 0f : Math.max(0f, Math.min(1f, progress));
        // Idle motion runs while nothing is decided; a finished round stands still on its result.
        float t = winner < 0 || spinning ? System.currentTimeMillis() / 1000f : 0f;
        switch (game) {
            case SpinGame.TYPE_PLINKO -> plinko(g, entries, n, winner, p, t, x, y, w, h);
            case SpinGame.TYPE_LOTTERY -> lottery(g, entries, n, winner, p, x, y, w, h);
            case SpinGame.TYPE_HORSE_RACE, SpinGame.TYPE_DRAG_STRIP, SpinGame.TYPE_ICE_BOAT ->
                    race(g, game, entries, n, winner, p, t, x, y, w, h);
            case SpinGame.TYPE_SUMO -> sumo(g, entries, n, winner, p, t, x, y, w, h);
            case SpinGame.TYPE_SLOT -> slot(g, entries, n, winner, p, x, y, w, h);
            case SpinGame.TYPE_CLAW -> claw(g, entries, n, winner, p, t, x, y, w, h);
            case SpinGame.TYPE_PINATA -> pinata(g, entries, n, winner, p, t, x, y, w, h);
            // Any other value is drawn as the wheel, the type SpinGame.clampGameType falls back to.
            default -> SpinWheelHud.renderSegments(g, entries, n);
        }
    }

    // ─────── Plinko: a ball drops through the pegs into the winner's slot ───────

    private static void plinko(GuiGraphicsExtractor g, List<SpinGame.Entrant> entries, int n, int winner, float p, float t,
                               int x, int y, int w, int h) {
        int[] slots = window(n, winner, 6);
        int rows = 6;
        float top = y + h * 0.2f, bottom = y + h * 0.76f, gap = w * 0.8f / (rows + 2);
        for (int r = 0; r < rows; r++) {
            int count = r + 3;
            float py = top + (bottom - top) * (r + 0.5f) / rows;
            float left = x + w / 2f - gap * (count - 1) / 2f;
            for (int c = 0; c < count; c++) ColorUtil.fillCircle(g, left + c * gap, py, 2.2f, 0xFFBFC6D4);
        }
        float slotW = (w - 8f) / slots.length, slotTop = bottom + 8f, slotH = y + h * 0.9f - slotTop;
        for (int s = 0; s < slots.length; s++) {
            int i = slots[s];
            float sx = x + 4f + s * slotW;
            boolean won = i == winner && p >= 1f;
            ColorUtil.fillRoundedRect(g, Math.round(sx + 1), Math.round(slotTop), Math.round(slotW - 2), Math.round(slotH), 3,
                    won ? GOLD : ColorUtil.withAlpha(SpinGame.colorFor(i), 0.55f));
            ColorUtil.drawCenteredText(g, fit(name(entries, i), slotW - 3f, 6f), sx + slotW / 2f, slotTop + slotH / 2f, 6f,
                    won ? 0xFF3A2B06 : TEXT, ColorUtil.FONT_REGULAR);
        }
        // The ball zig-zags over the pegs, the swing dying out as it nears the winner's slot.
        int target = indexOf(slots, winner);
        float targetX = target < 0 ? x + w / 2f : x + 4f + (target + 0.5f) * slotW;
        // It comes to rest on top of the slot, leaving the name readable.
        float startY = top - 10f, endY = slotTop - 4.5f;
        float bx = x + w / 2f + (targetX - x - w / 2f) * p + (float) Math.sin(p * rows * Math.PI) * gap * 0.5f * (1f - p);
        float by = startY + (endY - startY) * p - Math.abs((float) Math.sin(p * rows * Math.PI)) * 3f * (1f - p);
        if (winner < 0) by += (float) Math.sin(t * 3f) * 1.5f;
        ColorUtil.fillCircle(g, bx, by + 1f, 4.5f, 0x55000000);
        ColorUtil.fillCircle(g, bx, by, 4.5f, 0xFFFFFFFF);
    }

    // ─────── Lottery: a light hops over the numbered balls and stops on the winner's ───────

    private static void lottery(GuiGraphicsExtractor g, List<SpinGame.Entrant> entries, int n, int winner, float p,
                                int x, int y, int w, int h) {
        int[] balls = window(n, winner, 12);
        int cols = 4, hops = 16;
        // The hops slow down with the eased progress; the last one lands on the winner.
        int hop = Math.min(hops, (int) (ease(p) * hops));
        int lit = winner < 0 ? -1 : hop >= hops ? indexOf(balls, winner) : (hop * 7 + 3) % balls.length;
        // The grid (up to 3 rows) sits in the middle of the box.
        float cellW = (w - 10f) / cols, cellH = h * 0.62f / 3f;
        float top = y + h * 0.52f - (balls.length + cols - 1) / cols * cellH / 2f;
        for (int s = 0; s < balls.length; s++) {
            int i = balls[s];
            float cx = x + 5f + (s % cols + 0.5f) * cellW, cy = top + (s / cols + 0.4f) * cellH;
            boolean on = s == lit, won = on && p >= 1f;
            float r = won ? 13f : 10f;
            if (on) ColorUtil.fillCircle(g, cx, cy, r + 2f, won ? GOLD : 0xCCFFFFFF);
            ColorUtil.fillCircle(g, cx, cy, r, SpinGame.colorFor(i));
            ColorUtil.fillCircle(g, cx, cy, r * 0.55f, 0xEEFFFFFF);
            ColorUtil.drawCenteredText(g, Integer.toString(i + 1), cx, cy, 7f, 0xFF11151F, ColorUtil.HEADING_FONT);
            ColorUtil.drawCenteredText(g, fit(name(entries, i), cellW - 2f, 5.5f), cx, cy + r + 5f, 5.5f,
                    won ? GOLD : DIM, ColorUtil.FONT_REGULAR);
        }
    }

    // ─────── Races (horse race, drag strip, ice boat): the winner crosses the line first ───────

    private static void race(GuiGraphicsExtractor g, int game, List<SpinGame.Entrant> entries, int n, int winner, float p, float t,
                             int x, int y, int w, int h) {
        int[] lanes = window(n, winner, 6);
        int track = game == SpinGame.TYPE_HORSE_RACE ? 0xFF3E7A3A : game == SpinGame.TYPE_DRAG_STRIP ? 0xFF2A2D34 : 0xFFBFE6F5;
        int line = game == SpinGame.TYPE_DRAG_STRIP ? 0xFFFFD84B : 0xCCFFFFFF;
        float top = y + h * 0.18f, bottom = y + h * 0.86f, lh = (bottom - top) / lanes.length;
        float start = x + 8f, finish = x + w - 14f;
        ColorUtil.fillRoundedRect(g, x + 2, Math.round(top), w - 4, Math.round(bottom - top), 6, track);
        // Checkered finish line.
        for (int c = 0; c * 3 < bottom - top; c++) {
            for (int col = 0; col < 2; col++) {
                ColorUtil.fillRect(g, Math.round(finish + col * 3), Math.round(top + c * 3), 3, 3,
                        (c + col) % 2 == 0 ? 0xFFFFFFFF : 0xFF11151F);
            }
        }
        for (int s = 0; s < lanes.length; s++) {
            int i = lanes[s];
            float ly = top + s * lh;
            if (s > 0) {
                // Lane dividers: dashed on the strip, solid rails elsewhere.
                for (float lx = x + 4f; lx < finish; lx += game == SpinGame.TYPE_DRAG_STRIP ? 8f : 4f) {
                    ColorUtil.fillRect(g, Math.round(lx), Math.round(ly), 4, 1, line);
                }
            }
            boolean won = i == winner && p >= 1f;
            if (won) ColorUtil.fillRect(g, x + 2, Math.round(ly + 1), Math.round(finish - x - 2), Math.round(lh - 1), 0x40FFC24B);
            // The winner runs the whole course, speeding up and then easing in; the others stay
            // behind it at the end, each at its own pace, with a little surge mid-race.
            float f = p * p * (3f - 2f * p);
            if (i != winner) f = Math.min(0.95f, f * (0.6f + 0.32f * hash(i)) + 0.08f * (float) Math.sin(p * Math.PI));
            float mx = start + (finish - start - 12f) * f, my = ly + lh / 2f;
            if (winner < 0) my += (float) Math.sin(t * 4f + s) * 0.8f;
            int col = SpinGame.colorFor(i);
            if (game == SpinGame.TYPE_ICE_BOAT) {
                // A hull with a sail.
                ColorUtil.fillRoundedRect(g, Math.round(mx), Math.round(my + 1), 12, 4, 2, 0xFF5A3B22);
                ColorUtil.fillRect(g, Math.round(mx + 5), Math.round(my - 6), 1, 7, 0xFF3A2B16);
                ColorUtil.fillRoundedRect(g, Math.round(mx + 6), Math.round(my - 6), 5, 6, 1, col);
            } else if (game == SpinGame.TYPE_DRAG_STRIP) {
                // A car body on two wheels.
                ColorUtil.fillRoundedRect(g, Math.round(mx), Math.round(my - 3), 13, 5, 2, col);
                ColorUtil.fillCircle(g, mx + 3f, my + 2.5f, 1.8f, 0xFF0C0F16);
                ColorUtil.fillCircle(g, mx + 10f, my + 2.5f, 1.8f, 0xFF0C0F16);
            } else {
                // A horse: body, head and a jockey in the entrant's colour.
                ColorUtil.fillRoundedRect(g, Math.round(mx), Math.round(my - 1), 10, 4, 2, 0xFF7A4A26);
                ColorUtil.fillRect(g, Math.round(mx + 9), Math.round(my - 4), 3, 4, 0xFF7A4A26);
                ColorUtil.fillCircle(g, mx + 5f, my - 3f, 2.2f, col);
            }
            String label = fit(name(entries, i), 44f, 6f);
            float labelX = mx + 15f + ColorUtil.measureText(label, 6f, ColorUtil.FONT_REGULAR) < finish ? mx + 15f
                    : mx - 3f - ColorUtil.measureText(label, 6f, ColorUtil.FONT_REGULAR);
            ColorUtil.drawText(g, label, labelX, my, 6f, won ? GOLD : game == SpinGame.TYPE_ICE_BOAT ? 0xFF1B2130 : TEXT,
                    ColorUtil.FONT_REGULAR);
        }
    }

    // ─────── Sumo: fighters are pushed out of the ring one by one; the winner takes the centre ───────

    private static void sumo(GuiGraphicsExtractor g, List<SpinGame.Entrant> entries, int n, int winner, float p, float t,
                             int x, int y, int w, int h) {
        int[] fighters = window(n, winner, 6);
        int k = fighters.length;
        float cx = x + w / 2f, cy = y + h * 0.52f, R = Math.min(w, h) * 0.36f, r0 = R * 0.6f;
        ColorUtil.fillCircle(g, cx, cy, R + 4f, 0xFFE7D3A8);
        ColorUtil.fillCircle(g, cx, cy, R, 0xFFCFB58A);
        ColorUtil.fillCircle(g, cx, cy, R - 2f, 0xFFD9C096);
        int out = 0;
        for (int s = 0; s < k; s++) {
            int i = fighters[s];
            double a = Math.PI * 2 * s / k - Math.PI / 2;
            float r, alpha = 1f;
            if (i == winner) {
                // The winner closes in on the centre as the others fall.
                r = r0 * (1f - ease(p));
            } else {
                // Losers leave in turn between 25% and 85% of the bout.
                float leave = 0.25f + 0.6f * (k > 2 ? (float) out / (k - 2) : 0f);
                out++;
                if (winner < 0 || p < leave) {
                    r = r0 * (1f - 0.35f * (winner < 0 ? 0f : p / leave));
                } else {
                    float q = Math.min(1f, (p - leave) / 0.12f);
                    r = r0 * 0.65f + (R * 1.15f - r0 * 0.65f) * ease(q);
                    alpha = 1f - 0.7f * q;
                }
            }
            float jiggle = winner >= 0 && p < 1f ? (float) Math.sin(t * 20f + s) * 1.2f : (float) Math.sin(t * 2f + s) * 0.8f;
            float fx = cx + (float) Math.cos(a) * r + jiggle, fy = cy + (float) Math.sin(a) * r;
            boolean won = i == winner && p >= 1f;
            float prev = ColorUtil.globalAlpha;
            ColorUtil.globalAlpha = prev * alpha;
            if (won) ColorUtil.fillCircle(g, fx, fy, 13f, GOLD);
            ColorUtil.fillCircle(g, fx, fy, won ? 11f : 8f, ColorUtil.mix(SpinGame.colorFor(i), 0.6f));
            ColorUtil.fillCircle(g, fx, fy, won ? 9.5f : 6.8f, SpinGame.colorFor(i));
            ColorUtil.drawCenteredText(g, fit(name(entries, i), 40f, 6f), fx, fy + (won ? 17f : 13f), 6f, won ? GOLD : 0xFF2B2012,
                    ColorUtil.FONT_REGULAR);
            ColorUtil.globalAlpha = prev;
        }
    }

    // ─────── Slot: the reel spins through the names and stops on the winner ───────

    private static void slot(GuiGraphicsExtractor g, List<SpinGame.Entrant> entries, int n, int winner, float p,
                             int x, int y, int w, int h) {
        float left = x + 14f, right = x + w - 26f, cy = y + h * 0.5f, rh = 22f;
        ColorUtil.fillRoundedBordered(g, Math.round(left - 6), Math.round(cy - rh * 2f), Math.round(right - left + 12),
                Math.round(rh * 4f), 8, 0xFF1B2130, 0xFF3A4560);
        ColorUtil.fillRect(g, Math.round(left), Math.round(cy - rh * 1.6f), Math.round(right - left), Math.round(rh * 3.2f), 0xFF0C0F16);
        // Three whole turns of the reel and then on to the winner, slowing with the eased progress.
        float pos = winner < 0 ? 0f : (winner + 3f * n) * ease(p);
        int base = (int) Math.floor(pos);
        float frac = pos - base;
        for (int j = -2; j <= 2; j++) {
            int i = Math.floorMod(base + j, n);
            float ry = cy + (j - frac) * rh;
            // Rows fade out toward the window's edges.
            float alpha = 1f - Math.abs(ry - cy) / (rh * 1.7f);
            if (alpha <= 0f) continue;
            boolean won = i == winner && p >= 1f && j == 0;
            float prev = ColorUtil.globalAlpha;
            ColorUtil.globalAlpha = prev * alpha;
            if (won) ColorUtil.fillRect(g, Math.round(left), Math.round(ry - rh / 2f + 1), Math.round(right - left), Math.round(rh - 2), 0x55FFC24B);
            ColorUtil.fillRoundedRect(g, Math.round(left + 4), Math.round(ry - 6), 12, 12, 3, SpinGame.colorFor(i));
            ColorUtil.drawText(g, fit(name(entries, i), right - left - 26f, 10f), left + 22f, ry, 10f, won ? GOLD : TEXT,
                    ColorUtil.FONT_REGULAR);
            ColorUtil.globalAlpha = prev;
        }
        // The pay line.
        ColorUtil.fillRect(g, Math.round(left - 4), Math.round(cy - rh / 2f), 3, Math.round(rh), GOLD);
        ColorUtil.fillRect(g, Math.round(right + 1), Math.round(cy - rh / 2f), 3, Math.round(rh), GOLD);
        // The lever, pulled down at the start of a spin.
        float pull = winner >= 0 && p < 0.2f ? (float) Math.sin(p / 0.2f * Math.PI) : 0f;
        float lx = x + w - 12f, knobY = cy - rh * 1.5f + pull * rh * 1.8f;
        ColorUtil.fillRect(g, Math.round(lx - 1), Math.round(Math.min(knobY, cy)), 3, Math.round(Math.abs(cy - knobY)) + 1, DIM);
        ColorUtil.fillCircle(g, lx + 0.5f, knobY, 5f, 0xFFFF5C7A);
    }

    // ─────── Claw: the claw searches, drops on the winner's prize and lifts it ───────

    private static void claw(GuiGraphicsExtractor g, List<SpinGame.Entrant> entries, int n, int winner, float p, float t,
                             int x, int y, int w, int h) {
        int[] prizes = window(n, winner, 6);
        float rail = y + h * 0.2f, pitY = y + h * 0.74f, cell = (w - 12f) / prizes.length;
        ColorUtil.fillRect(g, x + 4, Math.round(rail), w - 8, 2, DIM);
        ColorUtil.fillRoundedRect(g, x + 4, Math.round(pitY - 12), w - 8, Math.round(y + h * 0.9f - pitY + 12), 6, 0xFF1B2130);
        int target = indexOf(prizes, winner);
        float home = x + w / 2f, goal = target < 0 ? home : x + 6f + (target + 0.5f) * cell;
        float clawX, drop;
        if (winner < 0) {
            clawX = home + (float) Math.sin(t * 0.8f) * w * 0.3f;
            drop = 0f;
        } else if (p < 0.55f) {
            // Searching: it sweeps past the prize and settles over it.
            float q = p / 0.55f;
            clawX = home + (goal - home) * ease(q) + (float) Math.sin(q * Math.PI * 3) * w * 0.18f * (1f - q);
            drop = 0f;
        } else {
            clawX = goal;
            drop = p < 0.8f ? ease((p - 0.55f) / 0.25f) : 1f - ease((p - 0.8f) / 0.2f) * 0.75f;
        }
        float reach = pitY - rail - 14f, headY = rail + 8f + reach * drop;
        boolean carried = winner >= 0 && p >= 0.8f;
        for (int s = 0; s < prizes.length; s++) {
            int i = prizes[s];
            float px = x + 6f + (s + 0.5f) * cell, py = pitY;
            if (carried && i == winner) { px = clawX; py = headY + 9f; }
            boolean won = i == winner && p >= 1f;
            if (won) ColorUtil.fillCircle(g, px, py, 9.5f, GOLD);
            ColorUtil.fillCircle(g, px, py, 7.5f, SpinGame.colorFor(i));
            ColorUtil.fillCircle(g, px - 2f, py - 2f, 2f, 0x88FFFFFF);
            ColorUtil.drawCenteredText(g, fit(name(entries, i), cell - 2f, 5.5f), px, py + 12f, 5.5f, won ? GOLD : DIM,
                    ColorUtil.FONT_REGULAR);
        }
        ColorUtil.fillRect(g, Math.round(clawX), Math.round(rail + 2), 1, Math.round(headY - rail - 2), 0xFFBFC6D4);
        ColorUtil.fillRoundedRect(g, Math.round(clawX - 6), Math.round(headY - 2), 13, 5, 2, 0xFFBFC6D4);
        float open = drop > 0f && !carried ? 2f : 0f;
        ColorUtil.fillRect(g, Math.round(clawX - 6 - open), Math.round(headY + 3), 2, 7, 0xFFBFC6D4);
        ColorUtil.fillRect(g, Math.round(clawX + 5 + open), Math.round(headY + 3), 2, 7, 0xFFBFC6D4);
    }

    // ─────── Pinata: it swings under the hits, bursts and shows the winner ───────

    private static void pinata(GuiGraphicsExtractor g, List<SpinGame.Entrant> entries, int n, int winner, float p, float t,
                               int x, int y, int w, int h) {
        float cx = x + w / 2f, anchor = y + h * 0.14f, burst = 0.8f;
        ColorUtil.fillRect(g, x + 10, Math.round(anchor - 2), w - 20, 2, DIM);
        if (winner < 0 || p < burst) {
            // Each hit swings it harder; idle it just sways.
            float swing = winner < 0 ? (float) Math.sin(t * 1.6f) * 0.15f
                    : (float) Math.sin(p * 26f) * (0.12f + 0.4f * p / burst);
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(cx, anchor);
            pose.rotate(swing);
            ColorUtil.fillRect(g, 0, 0, 1, 30, 0xFFBFC6D4);
            int[] bands = window(n, winner, 5);
            for (int b = 0; b < 5; b++) {
                ColorUtil.fillRoundedRect(g, -20 + (b % 2) * 2, 30 + b * 9, 40 - (b % 2) * 4, 9, 3,
                        SpinGame.colorFor(bands[b % bands.length]));
            }
            ColorUtil.fillRoundedRect(g, 14, 24, 12, 10, 3, SpinGame.colorFor(bands[0]));
            pose.popMatrix();
            return;
        }
        // Burst: the pieces fly out and the winner's name grows in the middle.
        float q = (p - burst) / (1f - burst), e = ease(q);
        int[] pieces = window(n, winner, 12);
        for (int s = 0; s < 14; s++) {
            double a = Math.PI * 2 * s / 14 + hash(s) * 0.5;
            float d = 12f + 48f * e;
            float px = cx + (float) Math.cos(a) * d, py = anchor + 55f + (float) Math.sin(a) * d + 30f * q * q;
            ColorUtil.fillRoundedRect(g, Math.round(px), Math.round(py), 4, 4, 1, SpinGame.colorFor(pieces[s % pieces.length]));
        }
        float size = 7f + 5f * e;
        String nm = fit(name(entries, winner), w - 30f, size);
        float tw = ColorUtil.measureText(nm, size, ColorUtil.FONT_REGULAR);
        float prev = ColorUtil.globalAlpha;
        ColorUtil.globalAlpha = prev * Math.min(1f, q * 2f);
        ColorUtil.fillRoundedRect(g, Math.round(cx - tw / 2f - 8), Math.round(anchor + 55f - size), Math.round(tw + 16),
                Math.round(size * 2f), 6, 0xE6101722);
        ColorUtil.drawCenteredText(g, nm, cx, anchor + 55f, size, GOLD, ColorUtil.FONT_REGULAR);
        ColorUtil.globalAlpha = prev;
    }

    // ─────── Helpers ───────

    /**
     * Up to {@code k} entrant indices in order: all of them when they fit, otherwise a run that
     * holds the winner (the first k before there is one).
     */
    private static int[] window(int n, int winner, int k) {
        int count = Math.max(1, Math.min(n, k));
        int first = n <= k || winner < 0 ? 0 : Math.max(0, Math.min(n - k, winner - k / 2));
        int[] out = new int[count];
        for (int s = 0; s < count; s++) out[s] = n == 0 ? 0 : first + s;
        return out;
    }

    private static int indexOf(int[] values, int v) {
        for (int s = 0; s < values.length; s++) if (values[s] == v) return s;
        return -1;
    }

    private static String name(List<SpinGame.Entrant> entries, int i) {
        return i >= 0 && i < entries.size() ? entries.get(i).name : "";
    }

    private static float ease(float p) {
        return 1f - (float) Math.pow(1f - p, 3);
    }

    /** A steady pseudo-random 0..1 for an index, so every frame lays out alike. */
    private static float hash(int i) {
        return ((i * 7919 + 104729) % 1000) / 1000f;
    }

    /** The text cut with an ellipsis until it fits {@code maxW} at {@code size}. */
    private static String fit(String s, float maxW, float size) {
        if (s == null || s.isEmpty()) return "";
        if (ColorUtil.measureText(s, size, ColorUtil.FONT_REGULAR) <= maxW) return s;
        while (s.length() > 1 && ColorUtil.measureText(s + "\u2026", size, ColorUtil.FONT_REGULAR) > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }
}
