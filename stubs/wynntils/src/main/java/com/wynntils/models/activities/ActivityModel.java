// Stand-in for Wynntils' com.wynntils.models.activities.ActivityModel: the tracked quest/activity.
package com.wynntils.models.activities;

import com.wynntils.core.text.StyledText;
import com.wynntils.models.activities.type.ActivityType;

public class ActivityModel {
    public record TrackedActivity(String trackedName, ActivityType trackedType, StyledText trackedTask) {}

    private TrackedActivity trackedActivity;

    /** The one call by which the game tracks an activity; a null name stops tracking. */
    public void trackActivity(String name, ActivityType type, StyledText task) {
        trackedActivity = name == null ? null : new TrackedActivity(name, type, task);
    }

    public String getTrackedName() {
        TrackedActivity tracked = trackedActivity;
        return tracked == null ? "" : tracked.trackedName();
    }

    public ActivityType getTrackedType() {
        TrackedActivity tracked = trackedActivity;
        return tracked == null ? null : tracked.trackedType();
    }

    public StyledText getTrackedTask() {
        TrackedActivity tracked = trackedActivity;
        return tracked == null ? null : tracked.trackedTask();
    }

    public boolean isTracking() {
        return trackedActivity != null;
    }
}
