/*
 * Keeps the mod's own jar current. At startup initialize finds the single loaded jar, hashes it,
 * clears leftover .jar.old files, and treats a staged lethal-client.update file with a different
 * hash as READY. download fetches a newer jar into memory, checks its SHA-256, stages it with a
 * version side file, and goes through the same install-or-defer step. installUpdate swaps files at
 * once when the file system allows. Otherwise one shutdown hook moves the file at exit, or on
 * Windows starts a script that waits for the jar to be released. initialize must run first, since
 * every later step needs jarPath.
 */
package com.tornevan.hud;

import com.tornevan.TorneVanClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModOrigin;

/** Download, verify and self-replace for Lethal Client's own jar. The new jar
 *  is written next to the loaded one and moved into place right away when
 *  possible, otherwise when the game closes (directly in a shutdown hook, or
 *  on Windows by a small windowless script that waits until the jar is free). */
public final class Updater {
    private Updater() {
    }

    /**
     * NONE: nothing staged; DOWNLOADING: a fetch is running; READY: a verified jar is staged or
     * already swapped in and takes effect on the next start.
     */
    public enum UpdateState {
        NONE, DOWNLOADING, READY
    }

    /**
     * Shared client with a 10 second connect limit; the 90 second limit on the whole request is
     * set per request in download.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Lowercase hex SHA-256 of the loaded jar, read once in initialize and compared against staged
     * and offered hashes.
     */
    private static String jarSha = "";
    /** SHA of the jar that will take this version's place after a restart. */
    private static volatile String pendingSha = "";
    /**
     * pendingSha, pendingVersion, state and progress are volatile so a thread reading them for
     * display sees what another thread last wrote.
     */
    private static volatile String pendingVersion = "";
    private static volatile UpdateState state = UpdateState.NONE;
    /**
     * Fraction 0 to 0.99 while downloading; getProgress reports 1 only once READY.
     */
    private static volatile float progress;
    /**
     * Set through setHeld; it only feeds isActive.
     */
    private static volatile boolean held;
    /**
     * The loaded jar, or null when updates are unavailable, which makes download return at once;
     * installUpdate repoints it to the fixed target name.
     */
    private static Path jarPath;

    public static UpdateState getState() {
        return state;
    }

    /** The version that will be used after the next restart. */
    public static String getPendingVersion() {
        return pendingVersion;
    }

    public static float getProgress() {
        // The 0.99 cap in download keeps the bar from showing full until the hash has been checked
        // and the file staged.
        return state == UpdateState.READY ? 1f : progress;
    }

    /** True while held, or while an update is downloading or ready. */
    public static boolean isActive() {
        return held || state != UpdateState.NONE;
    }

    static void setHeld(boolean value) {
        held = value;
    }

    static void initialize() {
        try {
            // A system property can name a jar directly, skipping the loader lookup, so the flow
            // can run outside a packaged install.
            String testJar = System.getProperty("tornevan.testJar");
            if (testJar != null && !testJar.isBlank()) {
                jarPath = Path.of(testJar);
                jarSha = sha256Hex(Files.readAllBytes(jarPath));
                checkPendingUpdate();
                return;
            }
            // orElseThrow throws if the mod container is missing; the catch below then leaves the
            // updater disabled.
            ModOrigin origin = FabricLoader.getInstance().getModContainer("tornevan")
                    .orElseThrow().getOrigin();
            // Updates only work when the mod was loaded from a single jar file.
            if (origin.getKind() != ModOrigin.Kind.PATH) {
                return;
            }
            List<Path> paths = origin.getPaths();
            // Example: a mod loaded from a class-output directory has one path, but it is not a
            // regular .jar file, so the method returns and jarPath stays null.
            if (paths.size() != 1 || !paths.get(0).toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                    || !Files.isRegularFile(paths.get(0))) {
                return;
            }
            jarPath = paths.get(0);
            jarSha = sha256Hex(Files.readAllBytes(jarPath));
            checkPendingUpdate();
        } catch (Exception e) {
            TorneVanClient.LOGGER.warn("Lethal Client updater could not start", e);
            // Clears jarPath even if it was set before the failure, so a half-initialized updater
            // never tries to download or swap.
            jarPath = null;
        }
    }

    // ---- Startup ----

    private static void checkPendingUpdate() throws IOException {
        // Leftover .old jars from an earlier swap.
        try (Stream<Path> files = Files.list(jarPath.getParent())) {
            // Any .jar.old in the jar's folder is left over from an earlier swap whose delete
            // failed; each failure is ignored so startup continues.
            files.filter(p -> p.getFileName().toString().endsWith(".jar.old"))
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
        }
        Path update = getUpdatePath();
        if (!Files.exists(update)) {
            return;
        }
        String sha = sha256Hex(Files.readAllBytes(update));
        // The staged file already equals the running jar, meaning an earlier swap (hook or script)
        // finished, so the staged jar and version file are removed.
        if (sha.equals(jarSha)) {
            // Already in place. Silent drop.
            Files.deleteIfExists(update);
            Files.deleteIfExists(getVersionPath());
        } else {
            // A differing staged jar counts as pending; a missing version file leaves the shown
            // version empty.
            pendingSha = sha;
            pendingVersion = Files.exists(getVersionPath()) ? Files.readString(getVersionPath()).trim() : "";
            state = UpdateState.READY;
            // Try to put it in place right away, else when the game closes.
            if (!installUpdate()) {
                registerShutdownHook();
            }
        }
    }

    // ---- Download ----

    static void download(String server, String key, String sha, String version) {
        // Skips when the updater is disabled, no hash is offered, the hash matches the running or
        // already staged jar, or the version is not newer. Example: "2.0.56" against modVersion
        // "2.0.56" compares 0, so it returns.
        if (jarPath == null || sha.isEmpty() || sha.equals(jarSha)
                || sha.equals(pendingSha) || compareVersions(version, License.modVersion) <= 0) {
            return;
        }
        progress = 0f;
        // State is set before any I/O so the HUD shows the download at once.
        state = UpdateState.DOWNLOADING;
        try {
            // Sends the key, install id and game version as headers; the server chooses which jar
            // to return.
            HttpRequest req = HttpRequest.newBuilder(URI.create(server + "/api/update"))
                    .timeout(Duration.ofSeconds(90))
                    .header("x-key", key)
                    .header("x-hwid", InstallId.getInstallId())
                    .header("x-mc", License.gameVersion)
                    .GET().build();
            HttpResponse<InputStream> response = httpClient.send(req,
                    HttpResponse.BodyHandlers.ofInputStream());
            // With no content-length the value is -1, and progress stays at 0 for the whole
            // download.
            long total = response.headers().firstValueAsLong("content-length").orElse(-1L);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = response.body()) {
                byte[] buf = new byte[16384];
                // The whole body is held in memory so its hash can be checked before anything is
                // written to disk; read returns -1 at the end, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    if (total > 0) {
                        // Example: 8 MB read of 10 MB gives 0.8; the last chunk would give 1.0 but
                        // is capped at 0.99.
                        progress = Math.min(0.99f, (float) out.size() / total);
                    }
                }
            }
            byte[] jar = out.toByteArray();
            // The body is read whatever the status, so both a non-200 reply and a wrong hash end
            // here.
            if (response.statusCode() != 200 || !sha256Hex(jar).equals(sha)) {
                // Not served yet, or the download does not match the expected hash.
                TorneVanClient.LOGGER.info("Lethal Client update not ready yet (HTTP {})", response.statusCode());
                // Falls back to READY if an earlier verified jar is still staged, else to NONE.
                state = pendingSha.isEmpty() ? UpdateState.NONE : UpdateState.READY;
                return;
            }
            Path update = getUpdatePath();
            // Writing to a .part file and then moving it means the staged name never holds a
            // partial jar, which the next start would otherwise hash as a pending update.
            Path part = update.resolveSibling(update.getFileName() + ".part");
            Files.write(part, jar);
            Files.move(part, update, StandardCopyOption.REPLACE_EXISTING);
            // The version file is written after the jar is in place; checkPendingUpdate reads it
            // back after a restart.
            Files.writeString(getVersionPath(), version);
            pendingSha = sha;
            pendingVersion = version;
            state = UpdateState.READY;
            TorneVanClient.LOGGER.info("Lethal Client {} downloaded; it is used from the next start", version);
            if (!installUpdate()) {
                registerShutdownHook();
            }
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Lethal Client update download failed", e);
            state = pendingSha.isEmpty() ? UpdateState.NONE : UpdateState.READY;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            state = pendingSha.isEmpty() ? UpdateState.NONE : UpdateState.READY;
        }
    }

    // ---- Self-replace ----

    private static Path getUpdatePath() {
        return jarPath.resolveSibling("lethal-client.update");
    }

    private static Path getVersionPath() {
        return jarPath.resolveSibling("lethal-client.update.version");
    }

    /** The fixed, version-free file name the new jar gets. */
    private static Path getTargetPath() {
        // Because the target name is fixed, after the first swap jarPath equals this path, and
        // later swaps replace the same file.
        return jarPath.resolveSibling("Lethal Client.jar");
    }

    /** Renames the loaded jar to a .old, moves the staged update into place, and
     *  removes the .old. If moving the update fails, the old jar is moved back.
     *  Returns true if the new jar is now in place. */
    private static synchronized boolean installUpdate() {
        // synchronized because startup and download both call it and it reassigns jarPath.
        Path update = getUpdatePath();
        if (!Files.exists(update) || !Files.exists(jarPath)) {
            return false;
        }
        Path target = getTargetPath();
        try {
            // A .old left behind here is removed by checkPendingUpdate on the next start, so a
            // failed delete below is tolerated.
            Path old = jarPath.resolveSibling(jarPath.getFileName() + ".old");
            // If the running jar cannot be moved, for example while it is locked, the exception
            // reaches the outer catch with nothing yet changed.
            Files.move(jarPath, old, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(update, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Rollback: the original jar gets its name back before the failure is rethrown, so
                // the game still starts with the old jar.
                Files.move(old, jarPath, StandardCopyOption.REPLACE_EXISTING);
                throw e;
            }
            try {
                Files.deleteIfExists(old);
            } catch (IOException ignored) {
            }
            // Only the side file goes; state and pendingVersion stay READY so the HUD still
            // reports the version for the next start.
            Files.deleteIfExists(getVersionPath());
            jarPath = target;
            TorneVanClient.LOGGER.info("Lethal Client update put in place as {}", target.getFileName());
            return true;
        } catch (IOException e) {
            TorneVanClient.LOGGER.info("Lethal Client update will be put in place when the game closes ({})",
                    e.toString());
            return false;
        }
    }

    private static boolean shutdownHookAdded;

    private static synchronized void registerShutdownHook() {
        // Startup and every download can ask for the hook; this flag keeps it to one.
        if (shutdownHookAdded) {
            return;
        }
        shutdownHookAdded = true;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Path update = getUpdatePath();
            // Checked at exit, because installUpdate may already have moved the staged file.
            if (!Files.exists(update)) {
                return;
            }
            Path target = getTargetPath();
            try {
                if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                    // The loaded jar is still locked here, so a script swaps it
                    // once the game has exited.
                    runWindowsSwap(jarPath, update, getVersionPath(), target);
                } else {
                    Files.move(update, target, StandardCopyOption.REPLACE_EXISTING);
                    // When the loaded jar already has the target name, the move above replaced it,
                    // so there is nothing left to delete.
                    if (!target.equals(jarPath)) {
                        Files.deleteIfExists(jarPath);
                    }
                    Files.deleteIfExists(getVersionPath());
                }
            } catch (IOException ignored) {
            }
        }, "Lethal Client update"));
    }

    /** Waits for the jar to be closed (after the game has stopped) and then
     *  swaps it, with no visible windows. */
    private static void runWindowsSwap(Path jar, Path update, Path version, Path target) throws IOException {
        Path script = Files.createTempFile("lethal-client-update", ".vbs");
        // On first run (no arguments) the script relaunches itself through WMI with a hidden
        // window, falls back to WScript.Shell.Run with window style 0, then quits. The copy
        // started with "go" tries up to 120 times, 500 ms apart (about 60 seconds), to delete the
        // old jar. Once it is gone, the copy replaces dst with the update, removes the version
        // file, and deletes itself. On Error Resume Next lets a delete that fails on a locked jar
        // fall through to the next try.
        String body = String.join("\r\n",
                "On Error Resume Next",
                "Set fso = CreateObject(\"Scripting.FileSystemObject\")",
                // Re-launch itself hidden and detached, so no window opens.
                "If WScript.Arguments.Count = 0 Then",
                "  Set wmi = GetObject(\"winmgmts:{impersonationLevel=impersonate}!\\\\.\\root\\cimv2\")",
                "  Set startup = wmi.Get(\"Win32_ProcessStartup\").SpawnInstance_",
                "  startup.ShowWindow = 0",
                "  result = wmi.Get(\"Win32_Process\").Create(\"wscript.exe //B //Nologo \"\"\"" +
                        " & WScript.ScriptFullName & \"\"\" go\", Null, startup, pid)",
                "  If Err.Number <> 0 Or result <> 0 Then",
                "    Err.Clear",
                "    CreateObject(\"WScript.Shell\").Run \"wscript.exe //B //Nologo \"\"\" &" +
                        " WScript.ScriptFullName & \"\"\" go\", 0, False",
                "  End If",
                "  WScript.Quit",
                "End If",
                "jar = " + quotePath(jar),
                "upd = " + quotePath(update),
                "ver = " + quotePath(version),
                "dst = " + quotePath(target),
                "For i = 1 To 120",
                "  If fso.FileExists(jar) Then fso.DeleteFile jar, True",
                "  Err.Clear",
                "  If Not fso.FileExists(jar) Then",
                "    If fso.FileExists(dst) Then fso.DeleteFile dst, True",
                "    fso.MoveFile upd, dst",
                "    If fso.FileExists(ver) Then fso.DeleteFile ver, True",
                "    Exit For",
                "  End If",
                "  WScript.Sleep 500",
                "Next",
                "fso.DeleteFile WScript.ScriptFullName, True",
                "");
        // UTF-16LE with a byte order mark lets wscript read the script as Unicode, so non-ASCII
        // characters in paths survive.
        Files.writeString(script, "\uFEFF" + body, StandardCharsets.UTF_16LE);
        Process p = new ProcessBuilder("wscript.exe", "//B", "//Nologo", script.toAbsolutePath().toString()).start();
        // Give the script a short time to re-launch itself.
        try {
            // Only the first instance is awaited, and it just relaunches and exits; the detached
            // copy keeps running after the JVM is gone.
            p.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String quotePath(Path path) {
        // Quotes a path as a VBScript string literal, where a quote inside the string is written
        // twice.
        return "\"" + path.toAbsolutePath().toString().replace("\"", "\"\"") + "\"";
    }

    /** Compares the numeric parts of two versions (e.g. 2.0.56 vs 2.0.57). */
    static int compareVersions(String a, String b) {
        // Splits on runs of non-digits: "2.0.56" gives [2, 0, 56]. Missing or empty parts count as
        // 0, so "2.0" equals "2.0.0", and the first differing part decides.
        String[] pa = a.split("[^0-9]+");
        String[] pb = b.split("[^0-9]+");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            // Gives lowercase hex; SHA-256 is an algorithm every Java platform must provide, so
            // the exception path is not expected.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
