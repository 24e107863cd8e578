/* Stand-in for Minecraft's KeyMapping: a named, rebindable key with press counting. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping implements Comparable<KeyMapping> {
    public static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public record Category(Identifier id) {
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
        public static Category register(Identifier id) { return new Category(id); }
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        // A plain list keeps two mappings of the same name; vanilla's map keyed by name keeps one.
        ALL.add(this);
    }

    public KeyMapping(String name, int keyCode, Category category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public InputConstants.Key key() { return key; }
    public void setKey(InputConstants.Key k) { key = k; }
    public String saveString() { return key.getName(); }
    public boolean isDefault() { return key.equals(defaultKey); }
    public boolean isDown() { return down; }
    public void setDown(boolean d) { down = d; }
    public void click() { clickCount++; }
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    /**
     * Does nothing here; vanilla rebuilds its key-to-mapping lookup.
     */
    public static void resetMapping() {}
    /**
     * Orders by name alone; vanilla sorts by category first.
     */
    @Override public int compareTo(KeyMapping o) { return name.compareTo(o.name); }
}
