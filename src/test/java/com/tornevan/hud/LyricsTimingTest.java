package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** LRC parsing and the estimated word times, on a made-up synced lyric. */
class LyricsTimingTest {
    private static final String LRC = String.join("\n",
            "[ar:Juno Vale]",
            "[length: 3:20]",
            "[00:12.5]Light the way back home",
            "[00:01.05][00:30.00]Paper lanterns, over the water",
            "[00:02.00]paper lanterns, over the water",
            "[01:02.345]Say it to the night wind");

    @Test
    void lrcLinesAreTimedSortedAndRepeatsCollapsed() {
        List<LyricsFetcher.LyricLine> lines = LyricsFetcher.parseLrc(LRC);
        // Tags give no line; ".5" is 500 ms, ".05" 50 ms; the chorus shows at both of its stamps, and the
        // same words again 950 ms later are one line.
        assertArrayEquals(new long[] {1050, 12500, 30000, 62345}, lines.stream().mapToLong(LyricsFetcher.LyricLine::timeMs).toArray());
        assertEquals("Paper lanterns, over the water", lines.get(0).text());
        assertEquals("Light the way back home", lines.get(1).text());
        assertEquals("Say it to the night wind", lines.get(3).text());
    }

    @Test
    void wordsStartAtTheLineAndSpreadBySyllables() {
        List<LyricsFetcher.LyricLine> lines = LyricsFetcher.parseLrc(LRC);
        WordTimings t = WordTimings.forLines(lines);
        long[] first = t.wordStarts[0];
        // The first word keeps the line's start.
        assertEquals(1050, first[0]);
        assertEquals(5, first.length);
        for (int j = 1; j < first.length; j++) assertTrue(first[j] >= first[j - 1] + 40, java.util.Arrays.toString(first));
        // "Paper" (2 syllables) gets more time than "the" (1); "lanterns," pauses after its comma.
        assertTrue(first[1] - first[0] > first[4] - first[3], java.util.Arrays.toString(first));
        // Words stay within the line's capped slot (5 words: at most max(1.5 s, 5 x 460 ms), 97 % of it).
        assertTrue(first[4] <= 1050 + (long) (2300 * 0.97), java.util.Arrays.toString(first));
        assertEquals(2, t.wordIndexAt(0, first[1]));
        assertArrayEquals(new String[] {"Say", "it", "to", "the", "night", "wind"}, WordTimings.splitWords("  Say it to the night wind "));
    }
}
