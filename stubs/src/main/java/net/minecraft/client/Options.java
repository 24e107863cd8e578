/* Stand-in for Minecraft's Options: the key mappings and options.txt in the game folder. */
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final Path file;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    /**
     * A plain int here, where vanilla's fov is an OptionInstance.
     */
    public int fov = 70;

    public Options(Path gameDir) { this.file = gameDir.resolve("options.txt"); }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType t) { cameraType = t; }

    public void load() {
        keyMappings = KeyMapping.ALL.toArray(new KeyMapping[0]);
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int i = line.indexOf(':');
                if (!line.startsWith("key_") || i < 0) continue;
                String name = line.substring(4, i);
                for (KeyMapping k : keyMappings) if (k.getName().equals(name)) k.setKey(InputConstants.getKey(line.substring(i + 1)));
            }
        } catch (IOException ignored) {
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        // Rewrites the file with key lines only; vanilla saves every option.
        for (KeyMapping k : keyMappings) lines.add("key_" + k.getName() + ":" + k.saveString());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException ignored) {
        }
    }
}
