package com.velnenor.entrance.widget;

import android.text.format.DateUtils;

import com.velnenor.entrance.utils.EntranceEffects;

/**
 * Helper class which determines whether the LifeLog tile should show or not.
 */
public class LifeLogTileHelper {

    /**
     * Determines randomly if LifeLog should be shown depending on the number of days since the
     * first widget startup.
     * @param timeOfFirstWidgetStart The time of first widget startup.
     * @return True if LifeLog should be shown, otherwise false.
     */
    public static boolean showLifelog(final long timeOfFirstWidgetStart) {
        int days = getNumberOfDaysSinceStarted(timeOfFirstWidgetStart);
        float perc = getShowPercentage(days);
        // With <=, a percentage of 1.0 always shows, since nextFloat is below 1.
        return (EntranceEffects.getRandom().nextFloat() <= perc);
    }

    /**
     * Returns the probability LifeLog should show for a number of days since first startup.
     * @param numberOfDays Number of days since first startup.
     * @return The probability LifeLog should show depending on the number of days.
     */
    public static float getShowPercentage(final int numberOfDays) {
        // Examples: days 0 to 10 give 1.0, day 15 gives 0.75, day 29 gives 0.05, and day 30 or
        // later gives 0.001.
        float percentage = 1.0f; // On startup
        if (numberOfDays >= 30) {
            percentage = 0.001f; // After 30 days, super unlikely
        } else if (numberOfDays >= 10) { // From day 10, drops by 5% per day
            percentage = 1.0f - (numberOfDays - 10) * 0.05f;
        }
        return percentage;
    }

    private static int getNumberOfDaysSinceStarted(final long timeOfFirstWidgetStart) {
        // A start time in the future counts as 0 days; integer division drops partial days.
        return (int) (Math.max(0, System.currentTimeMillis() - timeOfFirstWidgetStart)
                / DateUtils.DAY_IN_MILLIS);
    }
}
