/*
 * The stand-in host's console: each command does what the player, the game or a server would,
 * then prints what came of it. Tests send the same lines through Launcher.exec.
 */
package standin.host;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public final class Console {
    private final Minecraft mc;
    private final Map<String, Consumer<String[]>> commands = new LinkedHashMap<>();
    private PrintWriter out;
    private GuiGraphicsExtractor lastFrame;

    public Console(Minecraft mc) {
        this.mc = mc;
        commands.put("help", a -> out.println("commands: " + String.join(" ", commands.keySet())));
        commands.put("tick", a -> { int n = a.length > 1 ? Integer.parseInt(a[1]) : 1; for (int i = 0; i < n; i++) mc.tick(); out.println("ticked " + n); });
        commands.put("frame", this::frame);
        commands.put("resolved", a -> resolved());
        commands.put("join", a -> { mc.joinWorld(); out.println("joined world as " + mc.player.getScoreboardName()); });
        commands.put("leave", a -> { mc.leaveWorld(); out.println("left world"); });
        commands.put("key", this::key);
        commands.put("keycode", a -> { int code = keyCode(a[1]); boolean h = screen() != null && screen().keyPressed(new KeyEvent(code, 0, 0)); out.println("key " + a[1] + (h ? " handled" : " not handled")); });
        commands.put("type", a -> { String text = String.join(" ", Arrays.copyOfRange(a, 1, a.length)); if (screen() != null) text.codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0))); out.println("typed " + text.length() + " chars"); });
        commands.put("click", a -> click(Double.parseDouble(a[1]), Double.parseDouble(a[2])));
        commands.put("drag", this::drag);
        commands.put("move", a -> { mc.mouseX = Integer.parseInt(a[1]); mc.mouseY = Integer.parseInt(a[2]); out.println("mouse at " + mc.mouseX + "," + mc.mouseY); });
        commands.put("scroll", a -> { double s = Double.parseDouble(a[1]); boolean h = screen() != null && screen().mouseScrolled(mc.mouseX, mc.mouseY, 0, s); out.println("scrolled " + s + (h ? " (screen)" : "")); });
        commands.put("inventory", a -> { mc.gui.setScreen(new InventoryScreen()); out.println("opened inventory"); });
        commands.put("screen", a -> printScreen());
        commands.put("world", a -> printWorld());
        commands.put("chat", a -> { String t = rest(a, 1); mc.receiveChat(ViewCommands.styled(t)); out.println("received: " + t); });
        commands.put("say", a -> say(rest(a, 1)));
        commands.put("quit", a -> { mc.stop(); out.println("bye"); });
        MusicCommands.register(this);
        AuctionCommands.register(this);
        SkyCommands.register(this);
        StreamCommands.register(this);
        CosmeticCommands.register(this);
        ViewCommands.register(this);
    }

    /** Adds a command (later parts of the host register theirs here). */
    public void register(String name, Consumer<String[]> command) { commands.put(name, command); }
    public PrintWriter out() { return out; }
    public Minecraft mc() { return mc; }

    public synchronized String exec(String line) {
        StringWriter buf = new StringWriter();
        out = new PrintWriter(buf);
        String[] args = line.trim().split("\\s+");
        if (args[0].isEmpty() || args[0].startsWith("#")) return "";
        Consumer<String[]> c = commands.get(args[0]);
        try {
            if (c == null) out.println("unknown command: " + args[0] + " (help lists them)");
            else c.accept(args);
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
        out.flush();
        return buf.toString();
    }

    private Screen screen() { return mc.gui.screen(); }

    private void frame(String[] a) {
        lastFrame = mc.renderFrame();
        mc.font.resolved.clear();
        lastFrame = mc.renderFrame();
        Path file = FabricLoader.getInstance().getGameDir().resolve(a.length > 1 ? a[1] : "screen.png");
        try {
            Files.createDirectories(file.getParent());
            ImageIO.write(lastFrame.image(), "png", file.toFile());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        out.println("frame saved to " + file);
        out.println("text: " + String.join(" | ", lastFrame.texts));
    }

    private void resolved() {
        out.println("fonts: " + mc.font.resolved);
        out.println("textures: " + (lastFrame == null ? "[]" : lastFrame.blits.stream()
                .map(id -> id + (mc.getTextureManager().isMissing(id) ? " (missing)" : "")).toList()));
    }

    private void key(String[] a) {
        String action = a[1], name = a[2];
        KeyMapping k = Arrays.stream(mc.options.keyMappings).filter(m -> m.getName().equals(name)).findFirst().orElse(null);
        if (k == null) { out.println("no key mapping " + name); return; }
        if (!action.equals("release")) {
            // A key goes to the open screen first, as in the game; only without one does the mapping see it.
            if (screen() != null && screen().keyPressed(new KeyEvent(k.key().getValue(), 0, 0))) {
                out.println("screen took " + name);
                return;
            }
            k.setDown(true);
            k.click();
            mc.tick();
        }
        if (!action.equals("hold")) {
            k.setDown(false);
            if (action.equals("release")) mc.tick();
        }
        out.println(action + " " + name + "; screen: " + describe(screen()));
    }

    private int keyCode(String name) {
        if (name.matches("-?\\d+")) return Integer.parseInt(name);
        return InputConstants.getKey("key.keyboard." + name).getValue();
    }

    private void click(double x, double y) {
        mc.mouseX = (int) x;
        mc.mouseY = (int) y;
        MouseButtonEvent e = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        boolean h = screen() != null && screen().mouseClicked(e, false);
        if (screen() != null) screen().mouseReleased(e);
        out.println("click " + (int) x + "," + (int) y + (h ? " handled" : " not handled") + "; screen: " + describe(screen()));
    }

    private void drag(String[] a) {
        double x1 = Double.parseDouble(a[1]), y1 = Double.parseDouble(a[2]), x2 = Double.parseDouble(a[3]), y2 = Double.parseDouble(a[4]);
        Screen s = screen();
        if (s == null) { out.println("no screen"); return; }
        s.mouseClicked(new MouseButtonEvent(x1, y1, new MouseButtonInfo(0, 0)), false);
        s.mouseDragged(new MouseButtonEvent(x2, y2, new MouseButtonInfo(0, 0)), x2 - x1, y2 - y1);
        s.mouseReleased(new MouseButtonEvent(x2, y2, new MouseButtonInfo(0, 0)));
        out.println("dragged " + (int) x1 + "," + (int) y1 + " -> " + (int) x2 + "," + (int) y2);
    }

    /** The words of a command line from index {@code from} on. */
    public static String rest(String[] a, int from) { return String.join(" ", Arrays.copyOfRange(a, Math.min(from, a.length), a.length)); }

    /** The player sends a chat message, or a command when it starts with "/". */
    private void say(String text) {
        if (mc.getConnection() == null) { out.println("not in a world"); return; }
        int before = mc.getConnection().sent.size();
        if (text.startsWith("/")) mc.getConnection().sendCommand(text.substring(1));
        else mc.getConnection().sendChat(text);
        boolean reached = mc.getConnection().sent.size() > before;
        out.println((reached ? "sent to server: " : "not sent: ") + text + "; screen: " + describe(screen()));
    }

    private void printWorld() {
        mc.font.preparedTexts.clear();
        mc.renderFrame();
        var subs = mc.lastLevelSubmissions.submissions;
        out.println("world submissions: " + subs.size());
        for (var s : subs) {
            out.println("  " + s.kind() + " " + s.renderType() + " vertices=" + s.vertices()
                    + (s.colors().isEmpty() ? "" : " colors=" + s.colors().stream().map(c -> String.format("%08X", c)).toList())
                    + (s.detail().isEmpty() ? "" : " " + s.detail()));
        }
        if (!mc.font.preparedTexts.isEmpty()) out.println("world text: " + mc.font.preparedTexts);
        mc.font.preparedTexts.clear();
    }

    static String describe(Screen s) { return s == null ? "none" : s.getClass().getSimpleName(); }

    private void printScreen() {
        Screen s = screen();
        out.println("screen: " + describe(s) + (s == null ? "" : " \"" + s.getTitle().getString() + "\" " + s.width + "x" + s.height));
        if (s == null) return;
        for (GuiEventListener child : s.children()) {
            if (child instanceof AbstractWidget w) {
                out.println("  " + w.getClass().getSimpleName() + " \"" + (w.getMessage() == null ? "" : w.getMessage().getString())
                        + "\" at " + w.getX() + "," + w.getY() + " " + w.getWidth() + "x" + w.getHeight() + (w.active ? "" : " (inactive)"));
            } else {
                out.println("  " + child.getClass().getSimpleName());
            }
        }
    }
}
