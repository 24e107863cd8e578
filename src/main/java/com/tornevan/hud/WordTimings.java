/*
 * Turns lyric lines that carry only start times into estimated start times for each word. forLines
 * looks up or builds one instance per list object. compute splits each line into words, estimates
 * a beat grid from the line starts by phase clustering, then spreads each line's words across a
 * capped slot in proportion to syllable weight, snapping to the grid when the tempo is trusted.
 * Callers then ask wordIndexAt how many words of a line have begun at a playback position.
 */
package com.tornevan.hud;

import com.tornevan.hud.LyricsFetcher.LyricLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estimated per-word start times for a line-synced lyric. Only line start
 * times are known, so this spreads each line's time across its words
 * (re-timing line by line, never across the whole song). When the line starts
 * show a clear beat, word times are snapped to half or quarter beats.
 *
 * <ul>
 *   <li>{@link #syllableWeight} counts vowel groups (including "äöü"). Time is
 *       apportioned per syllable instead of per word.</li>
 *   <li>A small <b>trailing-punctuation bonus</b> per word: a comma, period,
 *       "!", "?" or ")" adds a short pause after the word.</li>
 *   <li>When a <b>BPM is detected</b>, each word after the first is rounded
 *       to the nearest snap point (half or quarter beat, whichever fits the
 *       line's density) if it lies close enough; {@link #beatMs} and
 *       {@link #beatPhase} expose the detected grid.</li>
 * </ul>
 *
 * Results are cached per line-list identity; the cache is cleared once it
 * grows past 20 entries.
 */
public final class WordTimings {
  /** {@code [line][word]} absolute start times in ms. */
  public final long[][] wordStarts;
  /** Detected tempo as one full beat in ms, or {@code 0} if too shaky. */
  public final double beatMs;
  /** The snap grid's offset in ms into the song. */
  public final double beatPhase;
  /** 0..1 — strength of the winning tempo peak ({@code 0} = none). */
  public final float confidence;

  private WordTimings(long[][] starts, double beatMs, double beatPhase, float confidence) {
    this.wordStarts = starts;
    this.beatMs = beatMs;
    this.beatPhase = beatPhase;
    this.confidence = confidence;
  }

  /** Splits the trimmed text on whitespace; empty for null or blank text. */
  public static String[] splitWords(String line) {
    String s = line == null ? "" : line.trim();
    if (s.isEmpty()) return new String[0];
    return s.split("\\s+");
  }

  /** Vowel groups a singer actually times to — "aeiouyäöü" in either case. Min 1. */
  static int countSyllables(String word) {
    // Only these letters count as vowels, so other accented vowels such as é start no syllable;
    // "beautiful" has the groups eau, i and u and counts 3.
    final String chars = "aeiouy\u00e4\u00f6\u00fcAEIOUY\u00c4\u00d6\u00dc";
    int n = 0;
    boolean prevVowel = false;
    for (int i = 0; i < word.length(); i++) {
      boolean vowel = chars.indexOf(word.charAt(i)) >= 0;
      if (vowel && !prevVowel) n++;    // consecutive vowels ("ea") count once
      prevVowel = vowel;
    }
    // At least 1, so a vowel-less word such as "hmm" or "123" still gets time.
    return Math.max(1, n);
  }

  /** Syllable count plus a pause for trailing punctuation (comma / sentence close). */
  static float syllableWeight(String word) {
    float w = countSyllables(word);
    // Needs a non-empty word; splitWords never yields empty tokens, so the calls in compute meet
    // this.
    char last = word.charAt(word.length() - 1);
    // E.g. "night," weighs 1 + 0.6 = 1.6.
    if (last == ',' || last == '.' || last == '!' || last == '?' || last == ')') w += 0.6f;
    return w;
  }

  /** End time of line {@code i} — its successor's start, or 5 s after its own start for the last line. */
  private static long lineEnd(List<LyricLine> lines, int i) {
    return (i + 1 < lines.size()) ? lines.get(i + 1).timeMs() : lines.get(i).timeMs() + 5000L;
  }

  /**
   * Keyed by list identity, so an equal but separate list is computed again; the wrapper keeps
   * concurrent get and put from corrupting the map.
   */
  private static final Map<List<LyricLine>, WordTimings> cache =
      Collections.synchronizedMap(new IdentityHashMap<>());

  /** Cached per list, so the (possibly beat-detecting) build runs once per song, not per tick. */
  public static WordTimings forLines(List<LyricLine> lines) {
    if (lines == null || lines.isEmpty()) return null;
    WordTimings t = cache.get(lines);
    if (t == null) {
      t = compute(lines);
      // Cleared before inserting, so the map never holds more than 21 entries.
      if (cache.size() > 20) cache.clear(); // keeps eviction trivial
      cache.put(lines, t);
    }
    return t;
  }

  private static WordTimings compute(List<LyricLine> lines) {
    int n = lines.size();
    String[][] words = new String[n][];
    for (int i = 0; i < n; i++) words[i] = splitWords(lines.get(i).text());

    // — Median sung syllable rate over typical lines (clamped to 2.2..8 per second) ——
    ArrayList<Float> rates = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      long gap = lineEnd(lines, i) - lines.get(i).timeMs();
      if (words[i].length >= 3 && gap >= 900L && gap <= 9000L) {
        float weight = 0;
        for (String ww : words[i]) weight += syllableWeight(ww);
        rates.add(weight / (gap * 0.85f / 1000.0f));
      }
    }
    float sylPerSec = 4.0f;
    if (!rates.isEmpty()) {
      Collections.sort(rates);
      sylPerSec = rates.get(rates.size() / 2);
    }
    sylPerSec = Math.max(2.2f, Math.min(8.0f, sylPerSec));

    // — Start times of the non-blank lines, the tempo voters ——————————————
    long[] starts;
    {
      ArrayList<Long> ts = new ArrayList<>();
      // Blank lines keep their slot in the result but do not vote on tempo.
      for (LyricLine l : lines) if (!l.text().isBlank()) ts.add(l.timeMs());
      starts = new long[ts.size()];
      for (int i = 0; i < starts.length; i++) starts[i] = ts.get(i);
    }
    // — Tempo from the parsed start times ——————————————————————————————————
    // For each candidate period, map every line start onto a phase angle and
    // measure how tightly they cluster (length of the mean vector). The best
    // period, mildly favouring 80..150 BPM, wins; its mean angle gives the phase.
    double beatMs = 0, bestPhase = 0;
    float conf = 0;
    // Fewer than six voting starts leave beatMs and conf at 0, so no snapping happens.
    if (starts.length >= 6) {
      // 481 candidates from 60 to 180 BPM; e.g. 120 BPM gives a 500 ms period.
      for (double bpm = 60.0; bpm <= 180.0; bpm += 0.25) {  // quarter-bpm sweep
        double period = 60000.0 / bpm;
        double sc = 0, ss = 0;
        for (long t : starts) {
          // Each start becomes its position within one period as an angle, so starts on the same
          // grid point share an angle.
          double ang = 2 * Math.PI * (t % period) / period;
          sc += Math.cos(ang); ss += Math.sin(ang);
        }
        // Mean vector length: 1 when all starts share a phase, near 0 when spread; starts at 0,
        // 500 and 1000 ms with a 500 ms period all map to angle 0 and score 1.
        float strength = (float) (Math.sqrt(sc * sc + ss * ss) / starts.length);
        float pref = (bpm >= 80 && bpm <= 150) ? 1.0f : 0.93f; // favor 80..150
        // Strict greater-than keeps the lowest BPM among equal scores; outside 80..150 a peak
        // needs about 7.5% more raw strength to win.
        if (strength * pref > conf) {
          conf = strength * pref;
          beatMs = period;
          double ph = Math.atan2(ss, sc);
          if (ph < 0) ph += 2 * Math.PI;
          // Mean angle converted back to a ms offset within [0, period).
          bestPhase = ph / (2 * Math.PI) * period;
        }
      }
    }
    // Only trust a clear peak; a false tempo would snap words to the wrong beat.
    boolean hasBeat = conf >= 0.45f && beatMs > 0;

    // — Per-word times: syllable weight + trailing pause + beat snap ————
    long[][] result = new long[n][];
    for (int i = 0; i < n; i++) {
      String[] w = words[i];
      result[i] = new long[w.length];
      if (w.length == 0) continue;
      long t0 = lines.get(i).timeMs();
      // E.g. 3 words before a 6000 ms gap get span max(1500, 1380) = 1500, and 10 words get 4600;
      // a gap shorter than the cap is used as is.
      long rawSpan = lineEnd(lines, i) - t0;
      // Cap so a long gap to the next line doesn't stretch the words:
      // at most 460 ms per word, but at least 1.5 s.
      long span = Math.min(rawSpan, Math.max(1500L, w.length * 460L));

      float totalWeight = 0;
      for (String ww : w) totalWeight += syllableWeight(ww);
      // avail scales positions, while the 97% ceiling below bounds the stored times; span 1500
      // gives avail 1410.
      double avail = span * 0.94;                    // leave the last 6% of the slot free

      // Beat snap grid: half a beat normally, a quarter when words are dense.
      double snap = 0;
      if (hasBeat) {
        double perWord = avail / w.length;
        // Quarter beat when the average word slot is under 37.5% of a beat; beatMs 500 with 10
        // words over 1410 ms gives 141 ms, under 187.5, so snap is 125 ms.
        snap = perWord < beatMs / 2.0 * 0.75 ? beatMs / 4.0 : beatMs / 2.0;
      }

      long prev = t0 - 40;
      double cum = 0;
      for (int j = 0; j < w.length; j++) {
        // cum holds only earlier words' weight; with weights 1, 1.6, 2 over avail 1410, word 2
        // sits at t0 + 2.6/4.6 × 1410 ≈ t0 + 797.
        double pt = t0 + cum / totalWeight * avail;  // proportional to the weight of all prior words
        // Snap to the grid — but never the first word, which keeps the line's start.
        if (j == 0) pt = t0;
        else if (snap > 0) {
          // Nearest grid point counted from bestPhase; phase 100, snap 250 and pt 820 give 100 +
          // round(2.88) × 250 = 850.
          double snapped = bestPhase + Math.round((pt - bestPhase) / snap) * snap;
          // The nearest grid point lies at most half a snap away, under the 0.6 limit, so a
          // snapped time is taken whenever snapping is on.
          if (Math.abs(snapped - pt) < snap * 0.6) pt = snapped;
        }
        // At least 40 ms after the previous word, and within 97% of the span.
        long quantum = Math.max(prev + 40, Math.round(pt));
        // The ceiling is applied after the 40 ms spacing, so crowded words can share one time at
        // the end of the span.
        quantum = Math.min(quantum, t0 + (long) (span * 0.97));
        result[i][j] = quantum;
        prev = quantum;
        cum += syllableWeight(w[j]);
      }
    }
    // Without a trusted beat, beatMs and confidence are 0, but bestPhase still carries the sweep's
    // best value.
    return new WordTimings(result, hasBeat ? beatMs : 0, bestPhase,
        hasBeat ? Math.min(1.0f, conf) : 0f);
  }

  /** Number of words of line {@code lineIdx} that have started at {@code posMs}. */
  public int wordIndexAt(int lineIdx, long posMs) {
    // An out-of-range line reports that no words have started.
    if (lineIdx < 0 || lineIdx >= wordStarts.length) return 0;
    long[] ts = wordStarts[lineIdx];
    int c = 0;
    while (c < ts.length && ts[c] <= posMs) c++;
    // Times within a line never decrease, so the scan stops at the first later word; 0 before the
    // first word, the full count once all have started.
    return c;
  }
}
