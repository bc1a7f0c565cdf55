// Stand-in for Wynntils' com.wynntils.models.activities.type.ActivityType (a few of its kinds).
package com.wynntils.models.activities.type;

public enum ActivityType {
    QUEST,
    MINI_QUEST,
    CAVE,
    DUNGEON,
    DISCOVERY
}
