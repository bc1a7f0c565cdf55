/*
 * Exercises the Discord link flow in the running test game: opening DiscordLinkScreen with L,
 * clicking it with a java.awt.Robot, and calling DiscordLinkManager directly against a LinkServer.
 * Each test instance saves linkServerUrl, and restore puts it back and clears the screen, so a
 * test that points the URL elsewhere does not leak into the next.
 */
package com.ixnoza.translator;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnoza.stubs.LinkServer;
import com.ixnoza.translator.client.DiscordLinkManager;
import com.ixnoza.translator.client.DiscordLinkScreen;
import com.ixnoza.translator.config.ConfigManager;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DiscordLinkTest {
    /**
     * JUnit creates a new instance per test, so the game is started and the URL saved before each
     * test.
     */
    private final class_310 mc = TestGame.start();
    private final ConfigManager.ModConfig config = IxnozaTranslatorClient.getInstance().getConfigManager().getConfig();
    private final String savedUrl = config.linkServerUrl;

    @AfterEach
    void restore() {
        config.linkServerUrl = savedUrl;
        mc.method_1507(null);
    }

    @Test
    void keyLOpensTheScreenAndClosingRemovesItAfterItsAnimation() {
        mc.keyPressed(GLFW.GLFW_KEY_L);
        mc.tick();
        assertInstanceOf(DiscordLinkScreen.class, mc.field_1755, "opened on the next tick");
        List<String> frame = TestGame.frames(3);
        assertTrue(frame.stream().anyMatch(l -> l.endsWith(" \"Привяжи Discord\"")), String.join("\n", frame));
        // Each texture line holds namespace:path as its second word, which must exist under
        // /assets/<namespace>/; a missing one fails with its path.
        frame.stream().filter(l -> l.startsWith("texture ")).map(l -> l.split(" ")[1].split(":"))
                .forEach(t -> assertNotNull(getClass().getResource("/assets/" + t[0] + "/" + t[1]), t[1]));

        // After the close request the screen is still current one frame later and gone six frames
        // after that.
        mc.field_1755.method_25419();
        TestGame.frames(1);
        assertNotNull(mc.field_1755, "still fading out");
        TestGame.frames(6);
        assertNull(mc.field_1755);
    }

    @Test
    void aCodeTypedIntoTheScreenIsRefusedAndTheScreenShowsTheServersMessage() throws Exception {
        LinkServer server = LinkServer.start(0);
        try {
            config.linkServerUrl = server.getUrl();
            mc.keyPressed(GLFW.GLFW_KEY_L);
            mc.tick();
            TestGame.frames(6);
            Robot mouse = new Robot(); // real X input (XTest under Xvfb), read by the screen through GLFW
            click(mouse, 480, 333); // "У меня есть код"
            for (char c : "abc1234".toCharArray()) mc.charTyped(c);
            assertTrue(TestGame.frames(1).contains("text (384,168) \"ABC123\""), "upper-cased, at most 6");

            click(mouse, 480, 228); // "Подтвердить"
            List<String> frame = List.of();
            // The reply comes back on another thread, so frames are drawn until the error title
            // appears, giving up after 100.
            for (int i = 0; i < 100 && !frame.contains("text (435,246) \"Ошибка привязки\""); i++) frame = TestGame.frames(1);
            assertTrue(frame.contains("text (363,264) \"Code ABC123 is not valid or has expired\""), String.join("\n", frame));
            assertFalse(DiscordLinkManager.getInstance().isLinked());
        } finally {
            server.stop();
        }
    }

    /**
     * A frame is drawn after moving the GLFW cursor, after the press and after the release, so the
     * screen sees each step separately.
     */
    private void click(Robot mouse, int x, int y) {
        GLFW.glfwSetCursorPos(mc.method_22683().method_4490(), x, y);
        TestGame.frames(1);
        mouse.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        TestGame.frames(1);
        mouse.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        TestGame.frames(1);
    }

    @Test
    void anUnreachableLinkServerIsAFailedResultWithItsMessage() throws Exception {
        // Stopping the server before the request leaves a URL with nothing listening, so the
        // connection fails.
        LinkServer closed = LinkServer.start(0);
        config.linkServerUrl = closed.getUrl();
        closed.stop();
        // The 15 s wait exceeds the manager's 10 s timeout.
        DiscordLinkManager.VerifyResult result = DiscordLinkManager.getInstance().verifyCode("ABC123").get(15, TimeUnit.SECONDS);
        assertFalse(result.success());
        assertFalse(result.message().isBlank(), result.message());
    }
}
