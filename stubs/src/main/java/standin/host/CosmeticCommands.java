/*
 * Stand-in console commands (part of the stand-in host, not Minecraft) for capes, skins and
 * cosmetics: another player joining (tab list and world), the player choosing a file in the mod's
 * native file dialog (TinyFileDialogs is real and can't open here, so the choice goes straight to
 * the method that takes the chosen path), and a print of the skin each player resolves to.
 */
package standin.host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerSkin;

final class CosmeticCommands {
    private CosmeticCommands() {}

    static void register(Console c) {
        // player <name> <uuid>: another player joins (the server's player-info packet, then the player spawns 2 blocks east of you).
        c.register("player", a -> {
            Minecraft mc = c.mc();
            if (mc.level == null || a.length < 3) { c.out().println(mc.level == null ? "not in a world" : "usage: player <name> <uuid>"); return; }
            String hex = a[2].replace("-", "");
            UUID id = UUID.fromString(hex.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
            GameProfile profile = new GameProfile(id, a[1]);
            mc.getConnection().addPlayer(profile);
            RemotePlayer p = new RemotePlayer(profile);
            p.setPos(mc.player.getX() + 2, mc.player.getY(), mc.player.getZ());
            mc.level.players.add(p);
            c.out().println("player " + a[1] + " (" + id + ") joined: tab list and world, entity " + p.getId());
        });
        // pick cape|skin <file>: the player chooses <file> in the cape-picture or skin dialog.
        c.register("pick", a -> {
            if (a.length < 3) { c.out().println("usage: pick cape|skin <file>"); return; }
            String file = Path.of(Console.rest(a, 2)).toAbsolutePath().toString();
            try {
                switch (a[1]) {
                    case "cape" -> com.tornevan.hud.CapeManager.pictureChosen(file);
                    case "skin" -> com.tornevan.hud.SkinManager.skinChosen(file);
                    default -> { c.out().println("no " + a[1] + " dialog (cape or skin)"); return; }
                }
                c.out().println("picked " + file + " in the " + a[1] + " dialog");
            } catch (IOException e) {
                c.out().println("could not read " + file + ": " + e);
            }
        });
        // skins: what getSkin() gives each player in the world (body texture, cape, elytra, arm model).
        c.register("skins", a -> {
            Minecraft mc = c.mc();
            if (mc.level == null) { c.out().println("not in a world"); return; }
            for (AbstractClientPlayer p : mc.level.players()) {
                PlayerSkin s = p.getSkin();
                c.out().println(p.getScoreboardName() + ": body=" + path(s.body()) + " cape=" + path(s.cape())
                        + " elytra=" + path(s.elytra()) + " model=" + s.model());
            }
        });
    }

    private static String path(ClientAsset.Texture t) { return t == null ? "none" : t.texturePath().toString(); }
}
