/*
 * Holds the editable string of a text box and a flag that marks the whole value as selected.
 * Factory methods choose a per-character filter. appendText adds filtered code points up to
 * maxLength, clearing the value first when allSelected is set. deleteLast removes one code point
 * or everything. Both methods report whether the input was consumed.
 */
package com.tornevan.hud;

import java.util.function.IntPredicate;

/**
 * Reusable, live-editing text box state.
 *
 * <p>Keyboard input is filtered by {@link #allowedChars}, Backspace can clear the whole
 * value (word deletion or a selected field), and the string is clamped to
 * {@link #maxLength}. A selected field is replaced by the next typed text.
 */
final class TextInputField {
    /**
     * Package-visible and mutable, so callers may read or assign it directly; the length limit is
     * applied only by appendText.
     */
    String text;
    final int maxLength;
    private final IntPredicate allowedChars;
    /**
     * Only ever cleared in this class, by the next append or delete; setting it is up to callers.
     */
    boolean allSelected;

    TextInputField(final String initial, final int maxLength, final IntPredicate allowedChars) {
        this.text = initial;
        this.maxLength = maxLength;
        this.allowedChars = allowedChars;
    }

    /** Allows all printable characters except character 127. */
    static TextInputField createFreeform(final int maxLength) {
        // Accepts code points 32 and above except 127, so control characters such as newline and
        // tab are dropped.
        return new TextInputField("", maxLength, ch -> ch >= 32 && ch != 127);
    }

    /** Allows only digits. */
    static TextInputField createDigits(final String initial, final int maxLength) {
        // The initial value is stored as given, without filtering or clamping.
        return new TextInputField(initial, maxLength, ch -> ch >= '0' && ch <= '9');
    }

    /** Allows number abbreviations such as 2.1k and 0.5m. */
    static TextInputField createAbbreviatedNumber(final int maxLength) {
        // Only the characters are checked, not the shape, so "1.2.3kk" passes.
        return new TextInputField("", maxLength, ch ->
                (ch >= '0' && ch <= '9') || ch == '.' || ch == 'k' || ch == 'm' || ch == 'b'
                        || ch == 'K' || ch == 'M' || ch == 'B');
    }

    /**
     * Inserts already-typed text into this field. If the field is in the "ready to replace"
     * state, the previous value is cleared first. Disallowed characters and overflow are
     * ignored.
     *
     * @return whether the field text changed
     */
    boolean appendText(final String incoming) {
        if (allSelected) {
            text = "";
            allSelected = false;
        }

        final StringBuilder result = new StringBuilder(text);
        incoming.codePoints()
                .filter(allowedChars)
                .forEach(ch -> {
                    // Characters past the limit are discarded. The limit is checked against
                    // result.length(), which counts UTF-16 chars.
                    if (result.length() < maxLength) result.appendCodePoint(ch);
                });

        // The comparison is against text after any selection clear, so clearing a selected value
        // with fully filtered-out input returns false.
        final boolean changed = !result.toString().equals(text);
        text = result.toString();
        return changed;
    }

    /**
     * Deletes the last code point, or the whole value if {@code deleteWord} is requested or
     * the field is currently selected.
     *
     * @return whether Backspace was consumed; an empty field returns {@code false}
     */
    boolean deleteLast(final boolean deleteWord) {
        // An empty field also drops the selection flag, and returning false leaves Backspace for
        // the caller to handle.
        if (text.isEmpty()) {
            allSelected = false;
            return false;
        }
        if (deleteWord || allSelected) {
            allSelected = false;
            text = "";
        } else {
            // Keep surrogate pairs intact instead of splitting on char boundaries.
            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
        }
        return true;
    }
}
