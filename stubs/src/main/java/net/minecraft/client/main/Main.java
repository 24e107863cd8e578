/*
 * Stand-in for Minecraft's main class: creates the game, lets Fabric Loader call the mod's
 * client entrypoints, loads the options and shows the title screen. The launcher then hands it
 * console commands one line at a time.
 */
package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;

import org.spongepowered.asm.mixin.MixinEnvironment;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import standin.host.Console;

public final class Main {
    private static Console console;

    private Main() {}

    public static String start() throws Exception {
        StringBuilder report = new StringBuilder();
        Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        net.minecraft.client.KeyMapping.ALL.clear();
        Minecraft mc = new Minecraft();
        // Loading every mixin target now throws if any of the mod's mixins failed to apply.
        MixinEnvironment.getCurrentEnvironment().audit();
        try (var in = Main.class.getClassLoader().getResourceAsStream("tornevan.mixins.json")) {
            var json = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
            List<String> names = json.getAsJsonArray("client").asList().stream().map(e -> e.getAsString()).toList();
            report.append("mixins applied (").append(names.size()).append("): ").append(String.join(", ", names)).append('\n');
        }
        for (String ran : FabricLoader.getInstance().runClientEntrypoints()) report.append("entrypoint ran: ").append(ran).append('\n');
        mc.options.load();
        mc.gui.setScreen(new TitleScreen());
        mc.tick();
        console = new Console(mc);
        report.append("game ready; game folder ").append(FabricLoader.getInstance().getGameDir()).append('\n');
        return report.toString();
    }

    public static String exec(String line) {
        return console.exec(line);
    }

    static Path gameDir() { return FabricLoader.getInstance().getGameDir(); }
}
