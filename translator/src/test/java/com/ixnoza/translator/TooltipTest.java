/*
 * Checks the translated panel drawn beside item and list tooltips: its content, its place next to
 * the tooltip, how long lines wrap inside its border, and the cases where no panel is drawn. Each
 * helper renders a frame, runs one tooltip draw and keeps only the lines that draw added. The
 * panel's texts are then read from the first fill in the BORDER colour onward. TooltipStorage is
 * cleared before most draws so one hover's stored translation cannot reach the next item.
 */
package com.ixnoza.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnoza.translator.config.ConfigManager;
import com.ixnoza.translator.util.TooltipStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

class TooltipTest {
    /**
     * Fill colour that marks the panel's border lines among everything drawn.
     */
    private static final String BORDER = "#FF2E8B57";
    private static final class_1799 CAP = item("Leather Cap", "RARE HELMET", "Health: +20", "Defence: +5");
    private static final class_1799 SWORD = item("Diamond Sword", "When in Main Hand:", " 7 Attack Damage");
    /**
     * Expected panel text for CAP, line for line.
     */
    private static final List<String> CAP_RU = List.of("Кожаная шапка", "РЕДКИЙ ШЛЕМ", "Здоровье: +20", "Защита: +5");

    private static class_1799 item(String name, String... lines) {
        return new class_1799(class_2561.method_43470(name), List.of(lines).stream().map(s -> (class_2561) class_2561.method_43470(s)).toList());
    }

    /** What one tooltip draw adds to a frame, from a clean store unless asked to keep it. */
    private static List<String> draw(boolean clear, Consumer<class_332> tooltip) {
        // Passing false keeps the store so a test can prove an earlier item's translation is not
        // reused.
        if (clear) TooltipStorage.clear();
        class_332 ctx = TestGame.start().render();
        // Counting the lines the frame already holds lets only the tooltip's own output be
        // returned; it is copied because subList is a view of the frame's list.
        int before = ctx.drawn().size();
        tooltip.accept(ctx);
        return new ArrayList<>(ctx.drawn().subList(before, ctx.drawn().size()));
    }

    private static List<String> hover(class_1799 stack, int x, int y) {
        return draw(true, ctx -> ctx.method_51446(class_310.method_1551().field_1772, stack, x, y));
    }

    /** The texts drawn after the panel's border; empty when no panel was drawn. */
    private static List<String> panel(List<String> drawn) {
        List<String> texts = new ArrayList<>();
        // Texts are read from the first border fill onward, so the tooltip's own text before it is
        // skipped.
        int border = drawn.indexOf(drawn.stream().filter(l -> l.endsWith(BORDER)).findFirst().orElse(null));
        if (border < 0) return texts;
        for (String l : drawn.subList(border, drawn.size())) {
            // The part between the first and last double quote is kept, so quotes inside the text
            // survive.
            if (l.startsWith("text ")) texts.add(l.substring(l.indexOf('"') + 1, l.lastIndexOf('"')));
        }
        return texts;
    }

    /** Coordinate i (0-based) of a drawn line: "fill (x1,y1)-(x2,y2)" or "text (x,y)". */
    private static int coord(String line, int i) {
        // Only the part before the first quote or # is scanned, so digits in the text or colour
        // are ignored; for "fill (10,20)-(30,40) #FF..." index 2 gives 30.
        return Pattern.compile("-?\\d+").matcher(line.split("[\"#]")[0]).results().map(m -> Integer.parseInt(m.group())).toList().get(i);
    }

    @Test
    void hoveringAnIxnozaItemDrawsItsTranslatedPanelBesideTheTooltip() {
        List<String> drawn = hover(CAP, 100, 100);
        // Index 1 is the tooltip's first text; index 0 is its background fill, whose x2 is used
        // below.
        assertEquals("text (112,88) \"Leather Cap\"", drawn.get(1), "the tooltip itself at mouse x + 12, y - 12");
        assertEquals(CAP_RU, panel(drawn));
        String firstBorder = drawn.stream().filter(l -> l.endsWith(BORDER)).findFirst().orElseThrow();
        // The border's x1 must exceed the tooltip background's x2, so the panel sits to its right.
        assertTrue(coord(firstBorder, 0) > coord(drawn.get(0), 2), "panel to the right of the tooltip: " + drawn);
    }

    @Test
    void listTooltipPanelTranslatesTheSkillLineAndLeavesLineZero() {
        // In the list form only "Mana Cost: 25" is translated; line zero, the skill name, is kept
        // as is.
        List<String> drawn = draw(true, ctx -> ctx.method_51434(class_310.method_1551().field_1772,
                List.of(class_2561.method_43470("Fireball"), class_2561.method_43470("Mana Cost: 25")), 100, 100));
        assertEquals(List.of("Fireball", "Стоимость маны: 25"), panel(drawn));
    }

    @Test
    void aTranslatedLineTooWideForThePanelIsWrappedInsideItsBorder() {
        List<String> drawn = draw(true, ctx -> ctx.method_51434(class_310.method_1551().field_1772, List.of(class_2561.method_43470("Meteor"),
                class_2561.method_43470("Summons a meteor that crashes down on your target, dealing damage in an area")), 100, 100));
        // The wrapped pieces after line zero are joined with spaces to rebuild the full
        // translation.
        assertEquals("Призывает метеор, который обрушивается на цель и наносит урон по области",
                String.join(" ", panel(drawn).subList(1, panel(drawn).size())));
        List<String> borders = drawn.stream().filter(l -> l.endsWith(BORDER)).toList();
        // The largest x1 and y1 among the border fills serve as the panel's right and bottom
        // edges.
        int right = borders.stream().mapToInt(l -> coord(l, 0)).max().orElseThrow();
        int bottom = borders.stream().mapToInt(l -> coord(l, 1)).max().orElseThrow();
        List<String> texts = drawn.subList(drawn.indexOf(borders.get(0)), drawn.size()).stream().filter(l -> l.startsWith("text ")).toList();
        for (String l : texts) {
            int width = class_310.method_1551().field_1772.method_1727(l.substring(l.indexOf('"') + 1, l.lastIndexOf('"')));
            // Each text, at its font width and a height of 9, must end inside those edges.
            assertTrue(coord(l, 0) + width <= right && coord(l, 1) + 9 <= bottom, "inside the panel: " + drawn);
        }
    }

    @Test
    void noPanelForVanillaItemsUntranslatableTooltipsTooltipsOffOrAnotherItemsTranslation() {
        // An item without a translation and a list with nothing to translate draw no panel.
        assertEquals(List.of(), panel(hover(SWORD, 100, 100)), "vanilla item");
        assertEquals(List.of(), panel(draw(true, ctx -> ctx.method_51434(class_310.method_1551().field_1772,
                List.of(class_2561.method_43470("Fireball"), class_2561.method_43470("Deals damage")), 100, 100))),
                "nothing to translate");

        ConfigManager.ModConfig config = IxnozaTranslatorClient.getInstance().getConfigManager().getConfig();
        config.translateTooltips = false;
        try {
            assertEquals(List.of(), panel(hover(CAP, 100, 100)), "translateTooltips off, item");
            assertEquals(List.of(), panel(draw(true, ctx -> ctx.method_51434(class_310.method_1551().field_1772,
                    List.of(class_2561.method_43470("Fireball"), class_2561.method_43470("Mana Cost: 25")), 100, 100))),
                    "translateTooltips off, list");
        } finally {
            // Restored in finally because the config is shared with later tests.
            config.translateTooltips = true;
        }

        // A vanilla item's hooks store nothing: the Cap's fresh translation must not be drawn beside it.
        assertEquals(CAP_RU, panel(hover(CAP, 100, 100)));
        // Drawn without clearing, right after the Cap hover stored its translation: the sword must
        // still get no panel.
        assertEquals(List.of(), panel(draw(false, ctx -> ctx.method_51446(class_310.method_1551().field_1772, SWORD, 100, 100))),
                "another item's translation");
    }

    @Test
    void panelMovesLeftOfTheTooltipNearTheRightEdge() {
        // At x 900 the tooltip is near the right edge, so the panel has to go to its left.
        List<String> drawn = hover(CAP, 900, 100);
        assertEquals(CAP_RU, panel(drawn));
        List<String> borders = drawn.stream().filter(l -> l.endsWith(BORDER)).toList();
        int panelLeft = borders.stream().mapToInt(l -> coord(l, 0)).min().orElseThrow();
        int panelRight = borders.stream().mapToInt(l -> coord(l, 2)).max().orElseThrow();
        // The panel's largest x2 must lie left of the tooltip's x1 while its smallest x1 stays on
        // screen.
        assertTrue(panelLeft >= 0 && panelRight < coord(drawn.get(0), 0), "panel left of the tooltip, on screen: " + drawn);
    }
}
