// Stand-in for Minecraft's Text (net.minecraft.text.Text): a literal string with a style and siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_2561 {
    String method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    default String getString() {
        StringBuilder sb = new StringBuilder(method_10851());
        for (class_2561 sibling : method_10855()) sb.append(sibling.getString());
        return sb.toString();
    }

    default class_5250 method_27661() {
        class_5250 copy = new class_5250(method_10851()).method_10862(method_10866());
        copy.method_10855().addAll(method_10855());
        return copy;
    }

    default class_5481 method_30937() {
        return () -> this;
    }

    /** Each piece of text with the style it is drawn in (its own style over its parents'). */
    default List<class_2561> method_44746() {
        List<class_2561> parts = new ArrayList<>();
        flatten(this, class_2583.field_24360, parts);
        return parts;
    }

    private static void flatten(class_2561 text, class_2583 parent, List<class_2561> out) {
        class_2583 style = text.method_10866().method_27702(parent);
        if (!text.method_10851().isEmpty()) out.add(method_43470(text.method_10851()).method_10862(style));
        for (class_2561 sibling : text.method_10855()) flatten(sibling, style, out);
    }
}
