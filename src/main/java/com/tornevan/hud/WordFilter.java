/*
 * Replaces a lyric word with asterisks when a squashed lowercase copy matches a case-insensitive
 * pattern that allows repeated and substituted characters, returning words on a small allowlist
 * unchanged.
 */
package com.tornevan.hud;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Client-side content filter. Censors lyric words matching a slur pattern
 * (catches common character substitutions). Nothing leaves the client — it
 * only draws asterisks over matching words.
 */
public final class WordFilter {
  private WordFilter() {}

  private static final Pattern profanityPattern =
      Pattern.compile("n+[i1!|\u00edy]+[gq]+[ae3r@4]+", Pattern.CASE_INSENSITIVE);

  // Country names and demonyms that the pattern would otherwise catch.
  private static final Set<String> allowedWords =
      Set.of("niger", "nigeria", "nigerian", "nigerians", "nigerien", "nigeriens");

  /**
   * If the word matches the pattern, return asterisks of the word's length
   * (at least 3), else return the word unchanged. Words in the allowlist
   * aren't touched.
   */
  public static String censor(String word) {
    if (word == null || word.isEmpty()) return word;
    // Dropping every other character lets spaced or dotted spellings match; both the allowlist and
    // the pattern see this squashed form.
    String squished = word.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9!|@\u00edy]", "");
    if (allowedWords.contains(squished)) return word;
    if (profanityPattern.matcher(squished).find()) {
      // Length counts the original word with its punctuation, so a five-character word ending in a
      // comma becomes five asterisks.
      int n = Math.max(3, word.length());
      return "*".repeat(n);
    }
    return word;
  }
}
