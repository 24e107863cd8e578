/*
 * Stand-in console commands for the stream chat relay (standin.servers.ChatRelayServer): what the
 * relay server would send to the connected client, typed on the console.
 *   relay                          the relay's URL, whether it runs, its clients and what they asked for
 *   relay chat <platform> <name> [color=#RRGGBB] [badges=..] [emotes=..] [room=..] <text...>
 *   relay viewers <platform> <count>
 *   relay status <platform> <wait|on|err|off>
 *   relay raw <line>               one frame exactly as typed
 *   relay stop | relay start       the relay goes down (clients are closed) or listens again on its port
 */
package standin.host;

import standin.launch.Launcher;
import standin.servers.ChatRelayServer;

final class StreamCommands {
    private StreamCommands() {}

    static void register(Console c) {
        c.register("relay", a -> {
            ChatRelayServer relay = Launcher.servers().relay();
            String sub = a.length > 1 ? a[1] : "";
            switch (sub) {
                case "" -> c.out().println("relay " + relay.url() + (relay.isRunning() ? " running" : " stopped")
                        + ", clients " + relay.clientCount() + " " + relay.clientTargets());
                case "chat" -> {
                    String color = "", badges = "", emotes = "", room = "";
                    int i = 4;
                    for (; i < a.length; i++) {
                        String w = a[i];
                        if (w.startsWith("color=")) color = w.substring(6);
                        else if (w.startsWith("badges=")) badges = w.substring(7);
                        else if (w.startsWith("emotes=")) emotes = w.substring(7);
                        else if (w.startsWith("room=")) room = w.substring(5);
                        else break;
                    }
                    String text = Console.rest(a, i);
                    int n = relay.chat(a[2], a[3], text, color, badges, emotes, room);
                    c.out().println("relay chat " + a[2] + " " + a[3] + ": " + text + " -> " + clients(n));
                }
                case "viewers" -> c.out().println("relay viewers " + a[2] + " " + a[3] + " -> "
                        + clients(relay.viewers(a[2], Long.parseLong(a[3]))));
                case "status" -> c.out().println("relay status " + a[2] + " " + a[3] + " -> " + clients(relay.status(a[2], a[3])));
                case "raw" -> c.out().println("relay raw -> " + clients(relay.send(Console.rest(a, 2))));
                case "stop" -> {
                    relay.stop();
                    c.out().println("relay stopped");
                }
                case "start" -> {
                    try {
                        relay.start();
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    c.out().println("relay listening on " + relay.url());
                }
                default -> c.out().println("relay [chat|viewers|status|raw|stop|start]");
            }
        });
    }

    private static String clients(int n) {
        return n + (n == 1 ? " client" : " clients");
    }
}
