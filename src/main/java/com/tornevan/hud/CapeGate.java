/*
 * Decides whether animated capes render: only when ClientSettings.fullbright is set and
 * License.isUsable() returns true.
 */
package com.tornevan.hud;

/** Shared gate for the animated-cape render path. */
public final class CapeGate {

    public static final double SCALE = 16.0;

    private CapeGate() {}

    public static boolean isActive() {
        return ClientSettings.fullbright && License.isUsable();
    }
}
