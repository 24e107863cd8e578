/*
 * Watches what is currently playing and passes each track to NowPlaying, LyricsFetcher and
 * CoverArtFetcher. Two sources feed the same handleNowPlayingJson: on Windows a daemon thread reads
 * JSON lines from a long-lived PowerShell poller, and on every platform a second daemon thread
 * rereads a JSON file in the config directory. The shared volatile running flag, set by start and
 * cleared by stop, keeps both loops alive. Media keys go through control, which writes commands to
 * a second persistent PowerShell process over stdin, and falls back to a one-shot process if that
 * pipe fails.
 */
package com.tornevan.hud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornevan.hud.NowPlaying.MediaSource;
import com.tornevan.hud.NowPlaying.PlaybackState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tracks the system now-playing media. On Windows a long-running PowerShell helper polls the Spotify
 * session of the GlobalSystemMediaTransportControls (SMTC); on every platform the now-playing JSON file
 * in the config directory is polled as well.
 */
public final class NowPlayingMonitor {
    /**
     * The lowercased os.name must contain "win"; if the property is missing, the empty default
     * makes this false.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "")
            .toLowerCase()
            .contains("win");
    /**
     * The file read by pollNowPlayingFile; any process that writes a JSON record here in the same
     * field layout as the poller shows up on the HUD.
     */
    private static final Path NOW_PLAYING_FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("tornevan")
            .resolve("nowplaying.json");
    private static final Path MUSIC_DIR = FabricLoader.getInstance().getConfigDir()
            .resolve("lethal-music");

    /**
     * Volatile because the reader and file threads read it without a lock; clearing it ends both
     * loops at their next check.
     */
    private static volatile boolean running = false;
    /**
     * Set on the reader thread once the poller process starts, and reset to null if starting or
     * reading fails; isActive relies on it on Windows.
     */
    private static volatile Process poller;
    private static Thread readerThread;
    private static Thread fileThread;

    /**
     * Wall-clock time of the last record with a recognised app and a non-empty title; it gives a
     * 1500 ms grace period before an empty record clears the HUD.
     */
    private static volatile long lastValidMs = 0;

    private static long songStartMs = 0;
    private static String lastKey = "";

    private NowPlayingMonitor() {}

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isActive() {
        // On Windows this also requires the PowerShell poller to be alive.
        return running && (!IS_WINDOWS || (poller != null && poller.isAlive()));
    }

    /**
     * The running check under the class lock makes repeated calls no-ops. On Windows it also
     * starts the control helper early, so a later control call finds it alive and reuses it; start
     * failures are ignored because control calls ensureCtrl again.
     */
    public static synchronized void start() {
        if (running) return;
        running = true;
        if (IS_WINDOWS) {
            Thread sp = new Thread(NowPlayingMonitor::readPowerShellOutput, "Lethal now-playing");
            // The threads are daemons, so they never keep the JVM alive on exit.
            sp.setDaemon(true); readerThread = sp; sp.start();
        }
        // The now-playing file is polled on every platform.
        Thread poll = new Thread(NowPlayingMonitor::pollNowPlayingFile, "Lethal now-playing file");
        poll.setDaemon(true); fileThread = poll; poll.start();

        if (IS_WINDOWS) { try { ensureCtrl(); } catch (Exception ignored) {} }
    }

    /**
     * Destroying the poller closes its stdout, so the reader's blocked readLine returns and its
     * loop exits; the file thread stops after its current 700 ms sleep. Threads are not joined.
     */
    public static synchronized void stop() {
        running = false;
        NowPlaying.clear();
        if (poller != null) { try { poller.destroy(); } catch (Exception ignored) {} poller = null; }
        if (ctrlProc != null) { try { ctrlProc.destroy(); } catch (Exception ignored) {} ctrlProc = null; ctrlIn = null; }
        readerThread = null; fileThread = null;
    }

    // Persistent control helper: one hidden PowerShell loop reading commands from stdin, so one
    // SMTC session manager is reused for every next/prev/playpause. The one-shot fallback is used
    // only if the control-process pipe breaks.
    private static Process ctrlProc;
    /**
     * Wraps the helper's stdin in ASCII, which is enough for the short command words sent.
     */
    private static Writer ctrlIn;
    /**
     * Serialises command writes so two concurrent control calls cannot interleave their bytes on
     * the helper's stdin.
     */
    private static final Object CTRL_LOCK = new Object();
    /**
     * The helper reads one command per line and exits its loop when ReadLine returns null, which
     * happens when stdin closes. It looks the session up again for every command, so a player
     * started later is still found. "next" and "prev" skip; any other non-empty line toggles
     * play/pause. Per-command errors are swallowed so the loop survives them.
     */
    private static final String CTRL_PS =
            "$ErrorActionPreference='Stop'\n" +
            "try {\n" +
            "Add-Type -AssemblyName System.Runtime.WindowsRuntime\n" +
            "$asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]\n" +
            "function Await($o, $t) { $task = $asTask.MakeGenericMethod($t).Invoke($null, @($o)); $task.Wait(-1) | Out-Null; $task.Result }\n" +
            "[Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime] | Out-Null\n" +
            "$tm = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]\n" +
            "$mgr = Await ($tm::RequestAsync()) $tm\n" +
            "while ($true) {\n" +
            "  $cmd = [Console]::In.ReadLine()\n" +
            "  if ($cmd -eq $null) { break }\n" +
            "  if ($cmd.Length -eq 0) { continue }\n" +
            "  try {\n" +
            "    $s = $null\n" +
            "    foreach ($x in $mgr.GetSessions()) { if ($x.SourceAppUserModelId -like '*Spotify*') { $s = $x; break } }\n" +
            "    if ($s) {\n" +
            "      if ($cmd -eq 'next') { Await ($s.TrySkipNextAsync()) ([bool]) | Out-Null }\n" +
            "      elseif ($cmd -eq 'prev') { Await ($s.TrySkipPreviousAsync()) ([bool]) | Out-Null }\n" +
            "      else { Await ($s.TryTogglePlayPauseAsync()) ([bool]) | Out-Null }\n" +
            "    }\n" +
            "  } catch { }\n" +
            "}\n" +
            "} catch { }\n";

    // SMTC poller: prints one UTF-8 JSON line per tick (every 500 ms) for the Spotify session, an empty
    // record when there is none, and "ERR "/"SETUP-ERR " lines on failures.
    private static final String PS =
            "$ErrorActionPreference='Stop'\n" +
            "try {\n" +
            "[Console]::SetOut([System.IO.StreamWriter]::new([Console]::OpenStandardOutput(), [System.Text.UTF8Encoding]::new($false)))\n" +
            "Add-Type -AssemblyName System.Runtime.WindowsRuntime\n" +
            "$asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]\n" +
            "function Await($op, $t) { $task = $asTask.MakeGenericMethod($t).Invoke($null, @($op)); $task.Wait(-1) | Out-Null; $task.Result }\n" +
            "[Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime] | Out-Null\n" +
            "$tm = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]\n" +
            "$tp = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties]\n" +
            "$mgr = Await ($tm::RequestAsync()) $tm\n" +
            "while ($true) {\n" +
            "  try {\n" +
            "    $s = $null\n" +
            "    try { foreach ($x in $mgr.GetSessions()) { if ($x.SourceAppUserModelId -like '*Spotify*') { $s = $x; break } } } catch { }\n" +
            "    if ($s) {\n" +
            "      $p = Await ($s.TryGetMediaPropertiesAsync()) $tp\n" +
            "      $pb = $s.GetPlaybackInfo()\n" +
            "      $tl = $s.GetTimelineProperties()\n" +
            "      $st = if ([int]$pb.PlaybackStatus -eq 4) { 'playing' } else { 'paused' }\n" +
            "      $posMs = [double]$tl.Position.TotalMilliseconds\n" +
            "      if ($st -eq 'playing') { $d = ([DateTimeOffset]::Now - $tl.LastUpdatedTime).TotalMilliseconds; if ($d -gt 0 -and $d -lt 600000) { $posMs += $d } }\n" +
            "      $o = [ordered]@{ app=[string]$s.SourceAppUserModelId; title=[string]$p.Title; artist=[string]$p.Artist; status=$st; pos=[long]$posMs; dur=[long]$tl.EndTime.TotalMilliseconds; art=''; t=[long]([DateTimeOffset]::UtcNow.ToUnixTimeMilliseconds()) }\n" +
            "      [Console]::Out.WriteLine(($o | ConvertTo-Json -Compress)); [Console]::Out.Flush()\n" +
            "    } else {\n" +
            "      [Console]::Out.WriteLine('{\"app\":\"\",\"title\":\"\",\"artist\":\"\",\"status\":\"paused\",\"pos\":0,\"dur\":0,\"art\":\"\",\"t\":' + ([long]([DateTimeOffset]::UtcNow.ToUnixTimeMilliseconds())) + '}'); [Console]::Out.Flush()\n" +
            "    }\n" +
            "  } catch { [Console]::Out.WriteLine('ERR ' + $_.ToString()); [Console]::Out.Flush() }\n" +
            "  Start-Sleep -Milliseconds 500\n" +
            "}\n" +
            "} catch { [Console]::Out.WriteLine('SETUP-ERR ' + $_.ToString()); [Console]::Out.Flush() }\n";

    /**
     * Returns early while the helper is alive and its writer exists; otherwise it launches a new
     * one. It is synchronized on the class, like start and stop, so two callers cannot launch two
     * helpers.
     */
    private static synchronized void ensureCtrl() throws Exception {
        if (ctrlProc != null && ctrlProc.isAlive() && ctrlIn != null) return;
        // -EncodedCommand expects Base64 of UTF-16LE text, which avoids quoting the multi-line
        // script on the command line.
        String b64 = Base64.getEncoder().encodeToString(
                CTRL_PS.getBytes(StandardCharsets.UTF_16LE));
        Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", b64)
                .redirectErrorStream(true).start();
        ctrlProc = p;
        ctrlIn = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.US_ASCII);
        // Reads and discards the helper's merged output so a full pipe cannot block the PowerShell
        // process.
        Thread drain = new Thread(() -> {
            try (InputStream in = p.getInputStream()) { byte[] buf = new byte[256]; while (in.read(buf) >= 0) {} }
            catch (Exception ignored) {}
        }, "lethal-ctrl-drain");
        drain.setDaemon(true); drain.start();
    }

    /** "next" | "prev" | anything else for play/pause. Sends through the persistent helper. Windows only. */
    public static void control(String op) {
        // On other platforms it returns before the HUD prediction as well.
        if (!IS_WINDOWS) return;
        // Predict the play/pause toggle at click time; next/prev can't be predicted.
        if (!"next".equals(op) && !"prev".equals(op)) NowPlaying.togglePredict();
        try {
            ensureCtrl();
            // The helper reads whole lines, so both the newline and the flush are needed before it
            // sees the command.
            synchronized (CTRL_LOCK) { ctrlIn.write(op); ctrlIn.write("\n"); ctrlIn.flush(); }
        } catch (Exception ex) {
            // helper died — reset, and fall back to a one-shot for this click
            ctrlProc = null; ctrlIn = null;
            controlOneShot(op);
        }
    }

    /** Fallback only: one-shot SMTC command in its own PowerShell process, run on a daemon thread. */
    private static void controlOneShot(String op) {
        // Uses the same mapping as the helper: anything that is not "next" or "prev" toggles.
        String call = "next".equals(op) ? "$s.TrySkipNextAsync()"
                : "prev".equals(op) ? "$s.TrySkipPreviousAsync()"
                : "$s.TryTogglePlayPauseAsync()";
        String script =
                "Add-Type -AssemblyName System.Runtime.WindowsRuntime\n"
                + "$asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]\n"
                + "function Await($o, $t) { $task = $asTask.MakeGenericMethod($t).Invoke($null, @($o)); $task.Wait(-1) | Out-Null; $task.Result }\n"
                + "[Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime] | Out-Null\n"
                + "$tm = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]\n"
                + "$mgr = Await ($tm::RequestAsync()) $tm\n"
                + "$s = $null\nforeach ($x in $mgr.GetSessions()) { if ($x.SourceAppUserModelId -like '*Spotify*') { $s = $x; break } }\n"
                + "if ($s) { Await (" + call + ") ([bool]) | Out-Null }\n";
        String b64 = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        // The process runs and is waited on in its own daemon thread, so the caller never blocks
        // on PowerShell startup.
        Thread th = new Thread(() -> {
            try {
                Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                        "-EncodedCommand", b64).redirectErrorStream(true).start();
                p.waitFor();
            } catch (Exception ignored) {}
        }, "lethal-media-control");
        th.setDaemon(true); th.start();
    }

    /**
     * Runs on the reader thread. It starts the poller and handles its lines until running is
     * cleared or the output ends. If the process exits, this thread returns and nothing here
     * restarts it, so isActive turns false on Windows.
     */
    private static void readPowerShellOutput() {
        try {
            String b64 = Base64.getEncoder().encodeToString(
                    PS.getBytes(StandardCharsets.UTF_16LE));
            ProcessBuilder pb = new ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", b64);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            poller = p;
            // A stop that came before the process was stored found nothing to destroy.
            if (!running) p.destroy();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // running is checked before each read, so stop takes effect at the latest when the
                // next line arrives or the stream closes.
                while (running && (line = r.readLine()) != null) {
                    if (line.isEmpty()) continue;
                    // Error lines from the script are logged and skipped rather than parsed as
                    // JSON.
                    if (line.startsWith("ERR ") || line.startsWith("SETUP-ERR ")) { DebugLog.log(line); continue; }
                    handleNowPlayingJson(line);
                }
            }
        } catch (Exception ex) { poller = null; }
    }

    /**
     * Polls the now-playing file every 700 ms and only consumes it while it is fresh (at most 8 s old).
     */
    private static void pollNowPlayingFile() {
        while (running) {
            try {
                if (Files.exists(NOW_PLAYING_FILE)) {
                    // The age comes from the file's modification time. For example, a file last
                    // written 9000 ms ago fails the 8000 ms limit, so a record left behind by a
                    // writer that stopped is ignored.
                    long age = System.currentTimeMillis() - Files.getLastModifiedTime(NOW_PLAYING_FILE).toMillis();
                    if (age <= 8000) {
                        String content = Files.readString(NOW_PLAYING_FILE, StandardCharsets.UTF_8);
                        // Strip a UTF-8 BOM if present.
                        if (!content.isEmpty() && content.charAt(0) == '\ufeff') content = content.substring(1);
                        content = content.trim();
                        // A file holding only whitespace is skipped.
                        if (!content.isEmpty()) handleNowPlayingJson(content);
                    }
                }
            } catch (Exception ignored) { /* file mid-write or missing — try again next tick */ }
            // An interrupt ends the loop the same way as clearing running.
            try { Thread.sleep(700); } catch (InterruptedException e) { break; }
        }
    }

    /**
     * Both source threads call this. Missing or null fields become "" or 0, and any parse or type
     * error drops the whole record silently.
     */
    private static void handleNowPlayingJson(String line) {
        try {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            String app = stringField(o, "app");
            String title = stringField(o, "title");
            String artist = stringField(o, "artist");
            String status = stringField(o, "status");
            long pos = o.has("pos") && !o.get("pos").isJsonNull() ? o.get("pos").getAsLong() : 0;
            long dur = o.has("dur") && !o.get("dur").isJsonNull() ? o.get("dur").getAsLong() : 0;
            String artPath = stringField(o, "art");

            long sampledAt = o.has("t") && !o.get("t").isJsonNull()
                    ? o.get("t").getAsLong() : System.currentTimeMillis();
            long nowClock = System.currentTimeMillis();
            // An untrustworthy sample time is replaced by the current clock. For example, with t =
            // now − 12000, the 12000 ms gap exceeds 10000, so sampledAt becomes now; a t in the
            // future, zero or negative is treated the same way. The result travels with pos in the
            // PlaybackState.
            if (sampledAt <= 0 || sampledAt > nowClock || (nowClock - sampledAt) > 10_000L) {
                sampledAt = nowClock; // no/implausible stamp → fall back to the time the data landed
            }

            MediaSource which;
            // An empty record clears the HUD only if no valid record has arrived for 1500 ms. If
            // one came 400 ms earlier, the HUD is kept, so one source's empty record does not wipe
            // a track the other source just reported.
            if ((which = classifyApp(app)) == MediaSource.NONE || title.isEmpty()) {
                if (System.currentTimeMillis() - lastValidMs > 1500) NowPlaying.clear();
                return;
            }
            lastValidMs = System.currentTimeMillis();

            // Any status other than exactly "playing", including an empty one, counts as paused.
            boolean playing = status.equals("playing");

            // app-id-aware key so switching apps remounts cleanly.
            String trackKey = app + "|" + title + "|" + artist;
            NowPlaying.applyPlayback(new PlaybackState(which, title, artist, playing, pos, dur, sampledAt, trackKey));
            LyricsFetcher.request(trackKey, title, artist, dur);
            // The poller always sends art as '', so its tracks use CoverArtFetcher; only file records
            // with a path load a local cover.
            if (!artPath.isEmpty()) {
                NowPlaying.loadLocalCover(trackKey, Path.of(artPath));
            } else {
                CoverArtFetcher.fetchAsync(trackKey, title, artist);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Classifies an SMTC app id: Spotify, Apple Music / iTunes, any other non-empty id as OTHER,
     * and an empty id as NONE.
     */
    private static MediaSource classifyApp(String id) {
        // The checks run in order, so an id containing "spotify" is SPOTIFY even if it also
        // contains "apple". An empty id gives NONE, so a record without an app is dropped even
        // when it has a title.
        String s = id.toLowerCase();
        if (s.contains("spotify")) return MediaSource.SPOTIFY;
        if (s.contains("apple") || s.contains("itunes") || s.contains("music.ui")) return MediaSource.APPLE;
        return id.isEmpty() ? MediaSource.NONE : MediaSource.OTHER;
    }

    /**
     * A missing key or a JSON null yields ""; a non-primitive value makes getAsString throw, and
     * the caller then drops the record.
     */
    private static String stringField(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
}
