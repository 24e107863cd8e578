/*
 * Looks up cover art for a track off the calling thread: fetchAsync deduplicates by key and starts
 * a daemon thread, searchCover queries the iTunes Search API for one song, and downloadBytes
 * fetches the artwork, first at a larger size. Results return through
 * NowPlaying.applyDownloadedCover or NowPlaying.resetCover, both tagged with the key so the
 * receiver can match them to the track. Every step logs its outcome through DebugLog.
 */
package com.tornevan.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Downloads album covers from the iTunes Search API.
 *
 * We pick results.0.artworkUrl100, then try the larger 512x512 variant by
 * replacing "100x100bb" with "512x512bb", falling back to the original URL.
 * The bytes are handed to NowPlaying.applyDownloadedCover().
 */
public final class CoverArtFetcher {
  private CoverArtFetcher() {}

  /**
   * Shared by all lookup threads; the 8 s connect limit pairs with per-request timeouts of 10 s
   * for the search and 12 s for images.
   */
  private static final HttpClient httpClient = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(8))
      .build();

  // Key of the last lookup started; repeated requests for it are skipped.
  private static volatile String lastKey = "";

  /** Kick off an async iTunes lookup. Repeated calls with the same key are ignored. */
  static void fetchAsync(String key, String title, String artist) {
    // artist may be null; cleanTerm turns it into an empty string.
    if (key == null || key.isEmpty() || title == null || title.isEmpty()) return;
    if (key.equals(lastKey)) return;
    // The key is recorded before the lookup runs, so a failed lookup is not retried for that key
    // until a different key has been requested.
    lastKey = key;
    Thread t = new Thread(() -> searchCover(key, title, artist), "lethal-coverart");
    t.setDaemon(true);
    t.start();
  }

  private static void searchCover(String key, String title, String artist) {
    try {
      // Strip common "feat." suffixes and album markers — iTunes matches roughly.
      String query = cleanTerm(artist) + " " + cleanTerm(title);
      // trim removes the leading space left when the artist cleans to an empty string.
      String term = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8);
      URI uri = URI.create(System.getProperty("tornevan.coverServer", "https://itunes.apple.com") + "/search?term=" + term + "&entity=song&limit=1");
      HttpRequest req = HttpRequest.newBuilder(uri)
          .timeout(Duration.ofSeconds(10))
          .header("User-Agent", "LethalClient")
          .GET()
          .build();
      HttpResponse<String> res = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
      DebugLog.log("itunes search \"" + query + "\" -> HTTP " + res.statusCode());
      // A non-200 status returns without calling resetCover, unlike the empty-result paths below.
      if (res.statusCode() != 200) return;

      JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
      JsonArray results = o.getAsJsonArray("results");
      if (results == null || results.isEmpty()) {
        DebugLog.log("no results for \"" + query + "\"");
        NowPlaying.resetCover(key);
        return;
      }
      JsonObject first = results.get(0).getAsJsonObject();
      if (!first.has("artworkUrl100") || first.get("artworkUrl100").isJsonNull()) {
        DebugLog.log("result had no artwork");
        NowPlaying.resetCover(key);
        return;
      }
      String base = first.get("artworkUrl100").getAsString();
      // Try a larger size first.
      byte[] body = downloadBytes(base.replace("100x100bb", "512x512bb"));
      if (body == null) body = downloadBytes(base); // fall back to canonical size
      if (body != null && body.length > 0) {
        DebugLog.log("got cover (" + body.length + " bytes) for \"" + query + "\"");
        NowPlaying.applyDownloadedCover(key, body);
      } else {
        DebugLog.log("cover download empty for \"" + query + "\"");
        NowPlaying.resetCover(key);
      }
    } catch (Exception e) {
      // Parse and network errors are only logged; NowPlaying is not told, so its cover state stays
      // as it was.
      DebugLog.log("itunes lookup error: " + e);
    }
  }

  private static byte[] downloadBytes(String url) {
    try {
      HttpRequest req = HttpRequest.newBuilder(URI.create(url))
          .timeout(Duration.ofSeconds(12))
          .header("User-Agent", "LethalClient")
          .GET()
          .build();
      HttpResponse<byte[]> res = httpClient.send(req, HttpResponse.BodyHandlers.ofByteArray());
      // Any non-200 status or exception becomes null, which searchCover reads as a failed attempt
      // and falls back.
      return res.statusCode() == 200 ? res.body() : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** Strip "feat. X", "(feat. Y)", "[Remaster]", "- Single" and other noise. */
  private static String cleanTerm(String s) {
    if (s == null) return "";
    // Parenthesised features go first because the bare feat rule below drops everything to the
    // end; e.g. "Song (feat. A) - Single" becomes "Song   - Single", then the suffix rule and trim
    // leave "Song".
    s = s.replaceAll("(?i)\\((feat|ft|with)\\.?[^)]*\\)", " ");
    s = s.replaceAll("(?i)\\[[^]]*]", " ");
    s = s.replaceAll("(?i)\\b(feat|ft)\\.?\\b.*$", " ");
    s = s.replaceAll("(?i)\\s*-\\s*(single|ep|remastered.*|deluxe.*)$", " ");
    s = s.replace("&", " ");
    return s.replaceAll("\\s+", " ").trim();
  }
}
