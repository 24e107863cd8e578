/* Stand-in for Minecraft's Holder: a reference to a registered value (sound events use it). */
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }
}
