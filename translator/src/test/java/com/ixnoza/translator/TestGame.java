package com.ixnoza.translator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_310;
import net.minecraft.class_332;

/** The stand-in game, started once for all tests from a fresh config folder, on the Ixnoza server as Steve. */
public final class TestGame {
    public static final String SERVER = "play.ixnoza.net";

    public static synchronized class_310 start() {
        // Wipe only before the game exists, since later the running mod has already read these
        // files.
        if (class_310.method_1551() == null) {
            try (Stream<Path> files = Files.exists(Path.of("config")) ? Files.walk(Path.of("config")) : Stream.empty()) {
                // Reverse order deletes children before their directories. File.delete returns
                // false on a non-empty directory instead of throwing.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        class_310 mc = class_310.start();
        // Rejoins when not connected or connected elsewhere, so a test that switched servers does
        // not leave the next one off SERVER.
        if (mc.method_1558() == null || !SERVER.equals(mc.method_1558().field_3761)) mc.joinServer(SERVER, "Steve");
        return mc;
    }

    /** Ticks and renders n frames at the game's pace; returns what the last one drew. */
    public static List<String> frames(int n) {
        class_310 mc = start();
        class_332 frame = null;
        for (int i = 0; i < n; i++) {
            mc.tick();
            frame = mc.render();
            try {
                // 50 ms per frame gives 20 frames a second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // n must be at least 1. With 0, frame stays null and this throws NullPointerException.
        return frame.drawn();
    }
}
