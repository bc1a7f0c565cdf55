/*
 * Feeds a colour-coded item tooltip to WynnTooltipParser.parseTooltip and checks that each line
 * gets its type in order. It also checks that the name and item type are pulled out and the item
 * counts as gear, that the values of the health and damage lines are extracted, and that the check
 * and cross marks decide whether a requirement is met.
 */
package com.ixnoza.translator;

import static com.ixnoza.translator.render.WynnTooltipParser.LineType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnoza.translator.render.WynnTooltipParser;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

class WynnTooltipParserTest {
    @Test
    void anItemTooltipIsParsedIntoItsLineTypes() {
        // Lines are built as literal texts so the § codes stay in the string for the parser to
        // read.
        List<class_2561> lines = Stream.of("§dLeather Cap", "§dRare Helmet", "§4❤ Health: +20",
                "§6✤ Neutral Damage: 6-10", "§a✔ §7Combat Lv. Min: §f5", "§c✖ §7Strength Min: §f45",
                "§8A cap stitched from old hides.").<class_2561>map(class_2561::method_43470).toList();
        WynnTooltipParser.ParsedTooltip tooltip = WynnTooltipParser.parseTooltip(lines);

        assertEquals(List.of(ITEM_NAME, TIER_AND_TYPE, HEALTH, DAMAGE, COMBAT_LEVEL_REQ, SKILL_REQ, LORE),
                tooltip.lines.stream().map(l -> l.type).toList());
        assertEquals("Leather Cap", tooltip.itemName);
        assertEquals("Helmet", tooltip.itemType);
        assertTrue(tooltip.isGear);
        assertEquals("+20", tooltip.lines.get(2).value);
        assertEquals("6-10", tooltip.lines.get(3).value);
        assertTrue(tooltip.lines.get(4).requirementMet);
        assertFalse(tooltip.lines.get(5).requirementMet, "an unmet requirement");
    }
}
