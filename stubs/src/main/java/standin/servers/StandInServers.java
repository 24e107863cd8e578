/*
 * Stand-in for all outside services the mod talks to: starts the stand-in licence server, LRCLIB,
 * iTunes search, Twitch badge feed and CDN, Mojang API and session server, mc-heads avatars and the
 * stream chat relay on 127.0.0.1, and points the mod at them through the tornevan.* system
 * properties (only those not already set). The relay's address goes into ClientSettings.streamServer
 * (it is a setting, not a property): see relay().url().
 */
package standin.servers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInServers {
    private final LicenceServer licence;
    private final LyricsServer lyrics;
    private final CoverServer covers;
    private final TwitchCdnServer twitchCdn;
    private final TwitchBadgeServer twitchBadges;
    private final MojangApiServer mojangApi;
    private final SessionServer session;
    private final AvatarServer avatars;
    private final ChatRelayServer relay;
    /** Properties this instance set, with the value it set; cleared again by stopAll. */
    private final Map<String, String> setProperties = new LinkedHashMap<>();
    private final List<Runnable> stops = new ArrayList<>();

    private StandInServers(Path dataDir) throws IOException {
        SkinFolder skins = new SkinFolder(dataDir);
        licence = add(new LicenceServer(), LicenceServer::stop);
        lyrics = add(new LyricsServer(dataDir), LyricsServer::stop);
        covers = add(new CoverServer(dataDir), CoverServer::stop);
        twitchCdn = add(new TwitchCdnServer(dataDir), TwitchCdnServer::stop);
        twitchBadges = add(new TwitchBadgeServer(dataDir, twitchCdn.url()), TwitchBadgeServer::stop);
        mojangApi = add(new MojangApiServer(skins), MojangApiServer::stop);
        session = add(new SessionServer(skins), SessionServer::stop);
        avatars = add(new AvatarServer(skins), AvatarServer::stop);
        relay = new ChatRelayServer(Integer.getInteger("standin.relayPort", 0));
        relay.start();
        stops.add(relay::stop);
    }

    private <T> T add(T server, java.util.function.Consumer<T> stop) {
        stops.add(() -> stop.accept(server));
        return server;
    }

    /** Starts every stand-in, sets the tornevan.* properties that are not set yet and prints the addresses. */
    public static StandInServers startAll(Path dataDir) {
        StandInServers s;
        try {
            s = new StandInServers(dataDir.toAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException("could not start the stand-in servers", e);
        }
        s.point("tornevan.licenseServer", s.licence.url());
        s.point("tornevan.lyricsServer", s.lyrics.url());
        s.point("tornevan.coverServer", s.covers.url());
        s.point("tornevan.badgeServer", s.twitchBadges.url());
        s.point("tornevan.emoteServer", s.twitchCdn.url());
        s.point("tornevan.mojangApi", s.mojangApi.url());
        s.point("tornevan.sessionServer", s.session.url());
        s.point("tornevan.avatarServer", s.avatars.url());
        s.urls().forEach((name, url) -> System.out.println("stand-in " + name + " on " + url));
        return s;
    }

    private void point(String property, String url) {
        if (System.getProperty(property) == null) {
            System.setProperty(property, url);
            setProperties.put(property, url);
        }
    }

    /** Stops every stand-in and clears the properties startAll set (if nobody changed them since). */
    public void stopAll() {
        for (Runnable stop : stops) stop.run();
        setProperties.forEach((k, v) -> {
            if (v.equals(System.getProperty(k))) System.clearProperty(k);
        });
        setProperties.clear();
    }

    public ChatRelayServer relay() {
        return relay;
    }

    public String licenceUrl() { return licence.url(); }
    public String lyricsUrl() { return lyrics.url(); }
    public String coverUrl() { return covers.url(); }
    public String twitchBadgesUrl() { return twitchBadges.url(); }
    public String twitchCdnUrl() { return twitchCdn.url(); }
    public String mojangApiUrl() { return mojangApi.url(); }
    public String sessionUrl() { return session.url(); }
    public String avatarUrl() { return avatars.url(); }
    public String relayUrl() { return relay.url(); }

    /** Service name to base address, in start order. */
    public Map<String, String> urls() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("licence", licence.url());
        m.put("lyrics", lyrics.url());
        m.put("covers", covers.url());
        m.put("twitch-badges", twitchBadges.url());
        m.put("twitch-cdn", twitchCdn.url());
        m.put("mojang-api", mojangApi.url());
        m.put("session", session.url());
        m.put("avatars", avatars.url());
        m.put("relay", relay.url());
        return m;
    }
}
