/* Stand-in for Blaze3D's InputConstants: GLFW key codes and keys by name. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259,
            KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265, KEY_HOME = 268, KEY_END = 269,
            KEY_NUMPADENTER = 335, KEY_LSHIFT = 340, KEY_RSHIFT = 344, KEY_LCONTROL = 341, KEY_A = 65, KEY_C = 67, KEY_V = 86, KEY_X = 88,
            KEY_Z = 90, KEY_C_LOWER = KEY_C, KEY_LALT = 342, KEY_F1 = 290;
    public static final Key UNKNOWN = new Key("key.keyboard.unknown", Type.KEYSYM, -1);
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    public enum Type { KEYSYM, SCANCODE, MOUSE;
        public Key getOrCreate(int value) {
            String name = this == MOUSE ? "key.mouse." + (value + 1) : "key.keyboard." + keyName(value);
            return BY_NAME.computeIfAbsent(name, n -> new Key(n, this, value));
        }
    }

    public record Key(String name, Type type, int value) {
        public String getName() { return name; }
        public Type getType() { return type; }
        public int getValue() { return value; }
    }

    private InputConstants() {}

    public static Key getKey(String name) {
        if (name.startsWith("key.mouse.")) return Type.MOUSE.getOrCreate(Integer.parseInt(name.substring(10)) - 1);
        for (int code = 32; code < 400; code++) {
            if (("key.keyboard." + keyName(code)).equals(name)) return Type.KEYSYM.getOrCreate(code);
        }
        return UNKNOWN;
    }

    static String keyName(int code) {
        if (code >= 'A' && code <= 'Z') return String.valueOf((char) (code + 32));
        if (code >= '0' && code <= '9') return String.valueOf((char) code);
        if (code >= 290 && code <= 314) return "f" + (code - 289);
        return switch (code) {
            case KEY_SPACE -> "space"; case KEY_ESCAPE -> "escape"; case KEY_RETURN -> "enter"; case KEY_TAB -> "tab";
            case KEY_BACKSPACE -> "backspace"; case KEY_DELETE -> "delete"; case KEY_RIGHT -> "right"; case KEY_LEFT -> "left";
            case KEY_DOWN -> "down"; case KEY_UP -> "up"; case KEY_HOME -> "home"; case KEY_END -> "end";
            case KEY_LSHIFT -> "left.shift"; case KEY_LCONTROL -> "left.control"; case KEY_LALT -> "left.alt";
            case 344 -> "right.shift"; case 345 -> "right.control"; case KEY_NUMPADENTER -> "keypad.enter";
            // Keys with no case here, such as punctuation and the keypad digits, are named by
            // their number (44 gives "44"), where the game uses names such as comma.
            default -> code < 0 ? "unknown" : Integer.toString(code);
        };
    }
}
