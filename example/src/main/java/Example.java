// The host: plays the game and the server for a short session of the stand-in game with the mod loaded,
// printing what each frame shows. The mod's own log lines come out beside it.
import java.util.List;

import com.ixnoza.stubs.LinkServer;
import com.ixnoza.translator.IxnozaTranslatorClient;
import com.wynntils.core.components.Models;
import com.wynntils.core.text.StyledText;
import com.wynntils.models.activities.type.ActivityType;

import net.minecraft.class_11719;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;

public class Example {
    public static void main(String[] args) throws Exception {
        class_310 mc = class_310.start();
        mc.joinServer("play.ixnoza.net", "Steve");
        show(mc, "joined play.ixnoza.net as Steve");

        // The server: NPC dialogue in the action bar
        mc.field_1724.method_7353(text("[1/3] Ortho: Welcome to Aldorei!"), true);
        show(mc, "NPC dialogue in the action bar");

        // The server: dialogue in the dialogue font, typed out and re-sent every tick, naming the player
        class_2583 body = class_2583.field_24360.method_27704(
                new class_11719.class_11721(class_2960.method_60655("minecraft", "dialogue/body_0")));
        class_2561 typed = class_2561.method_43473().method_10852(text("Steve, the elders of Aldorei "
                + "have been waiting for you. Follow the river north and speak with Isfurus.").method_10862(body));
        for (int i = 0; i < 3; i++) { mc.field_1724.method_7353(typed, true); mc.tick(); Thread.sleep(50); }
        show(mc, "dialogue-font message sent 3 times (still typing out)");
        mc.field_1724.method_7353(typed, true);
        show(mc, "dialogue-font message sent a 4th time: stable, translated");

        // The server: the scoreboard sidebar with the quest and its objective
        mc.field_1705.setSidebar(List.of(text("Quest - Grand Youth"), text("Talk to Ortho at [0, 616, 0]")));
        show(mc, "sidebar quest lines");

        // Debug capture: with debugMode on, quest-like text is logged as it is drawn
        IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().debugMode = true;
        show(mc, "debugMode on");
        IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().debugMode = false;

        // The game: a location title and a spell line drawn as HUD text
        class_332 hud = mc.render();
        hud.method_25303(mc.field_1772, "Aldorei Valley", 400, 100, 0xFFFFFFFF);
        hud.method_27535(mc.field_1772, text("Mana Cost: 25"), 400, 120, 0xFFFFFFFF);
        print("HUD text", hud);

        // The server opens a menu screen
        mc.method_1507(new class_437(text("Character Info")) {});
        show(mc, "screen 'Character Info'");
        mc.method_1507(null);

        // The player hovers an item in the inventory
        class_1799 cap = new class_1799(text("Leather Cap"),
                List.of(text("RARE HELMET"), text("Health: +20"), text("Defence: +5")));
        class_332 inventory = mc.render();
        inventory.method_51446(mc.field_1772, cap, 200, 200);
        print("hovering 'Leather Cap'", inventory);

        // Wynntils: the player tracks a quest
        Models.Activity.trackActivity("Grand Youth", ActivityType.QUEST, StyledText.fromString("§eTalk to Ortho at [0, 616, 0]"));
        for (int i = 0; i < 8; i++) { mc.tick(); Thread.sleep(50); }
        System.out.println("== Wynntils tracks: " + Models.Activity.getTrackedName() + " / "
                + Models.Activity.getTrackedTask().getString());
        show(mc, "quest tracked by Wynntils");

        // The player presses the Discord link key; a person can use the window until it closes
        LinkServer server = LinkServer.start(8765);
        mc.keyPressed(GLFW.GLFW_KEY_L);
        mc.tick();
        String last = "";
        long end = System.currentTimeMillis() + 20_000;
        while (mc.field_1755 != null && System.currentTimeMillis() < end) {
            mc.tick();
            String now = String.join("\n", mc.render().drawn().stream().filter(l -> l.startsWith("text ")).toList());
            if (!now.equals(last)) System.out.println("== link screen\n" + now);
            last = now;
            Thread.sleep(50);
        }
        System.out.println("== link screen " + (mc.field_1755 == null ? "closed" : "still open: time is up"));
        server.stop();
        System.exit(0);
    }

    private static class_5250 text(String s) {
        return class_2561.method_43470(s);
    }

    /** Ticks and renders a few frames at the game's pace, printing the last. */
    private static void show(class_310 mc, String event) throws InterruptedException {
        class_332 frame = null;
        for (int i = 0; i < 4; i++) {
            mc.tick();
            frame = mc.render();
            Thread.sleep(50);
        }
        print(event, frame);
    }

    private static void print(String event, class_332 frame) {
        System.out.println("== " + event);
        frame.drawn().forEach(line -> System.out.println("   " + line));
    }
}
