// Stand-in for Minecraft's OrderedText: text laid out for drawing (here, the text it came from).
package net.minecraft;

public interface class_5481 {
    class_2561 text();
}
