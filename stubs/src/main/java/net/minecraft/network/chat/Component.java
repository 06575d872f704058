// Stand-in for the game's Component (Minecraft is not served by any registry): literal text or a
// translation key with arguments, resolved through I18n when read.
package net.minecraft.network.chat;

import net.minecraft.client.resources.language.I18n;

public final class Component {
    private final String text;
    private final boolean translatable;
    private final Object[] args;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, false, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, true, args);
    }

    public String getString() {
        return translatable ? I18n.get(text, args) : text;
    }

    @Override
    public String toString() {
        return getString();
    }
}
