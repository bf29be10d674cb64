package com.obvalin.model;

import android.content.Context;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;

import java.util.List;

/**
 * The travel summary of a day (getPathForDate): distance in the fleet's unit, hours on duty,
 * completed tasks and the path travelled.
 */
public class PathHistoryData {

    private float distance;
    private float timeInHour;
    private Integer completedTasks;
    private List<PathHistory> pathHistory;

    public float getDistance() {
        return distance;
    }

    public float getTimeInHour() {
        return timeInHour;
    }

    public Integer getCompletedTasks() {
        return completedTasks;
    }

    public List<PathHistory> getPathHistory() {
        return pathHistory;
    }

    /**
     * @return the label of the distance, in miles or kilometres as the fleet measures distances
     */
    public String getDistanceUnit(Context context) {
        boolean inMiles = "MILE".equalsIgnoreCase(AppManager.getInstance().getFleetInfo(context).isDistanceIn());
        return Restring.getString(context, inMiles ? R.string.miles_covered_text : R.string.km_covered_text);
    }
}
