/*
 * Wraps an open freelancer offer made of a pickups list and a deliveries list, and classifies the
 * offer by which of the two lists hold data. Two transient fields, a sorting time and a position,
 * are filled through setters after the offer is built and are left out of serialization. Both stay
 * null until their setters run.
 */
package com.obvalin.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * The open tasks a freelancer can take on a day.
 */
public class FreeLancerTaskModel {

    /**
     * One open offer: its pickups and deliveries, taken together.
     */
    public static class FreelancerTask {

        private ArrayList<NewTask> pickups;
        private ArrayList<NewTask> deliveries;
        /**
         * Raw time string, set through setTimeForSorting. It is formatted only when read through
         * getTimeForSorting.
         */
        private transient String timeForSorting;
        private transient LatLng distanceOfTaskFromUser;

        public ArrayList<NewTask> getPickups() {
            return pickups;
        }

        public ArrayList<NewTask> getDeliveries() {
            return deliveries;
        }

        /**
         * The three checks exclude each other. When neither list has data, none of them is true.
         */
        public boolean isPickUpOnly() {
            return Utils.hasData(pickups) && !Utils.hasData(deliveries);
        }

        public boolean isDeliveryOnly() {
            return Utils.hasData(deliveries) && !Utils.hasData(pickups);
        }

        public boolean isPickupAndDelivery() {
            return Utils.hasData(pickups) && Utils.hasData(deliveries);
        }

        /**
         * @return the time the offer is sorted by, in the fleet's date and time format
         */
        public String getTimeForSorting(Context context) {
            // The stored time goes through Utils.assign with "N/A" as the fallback argument, then
            // is parsed into the date-and-time format Dependencies gives for this context.
            return DateUtils.getInstance().parseDateAs(Utils.assign(timeForSorting, "N/A"), Dependencies.getDateAndTimeFormat(context), context);
        }

        public void setTimeForSorting(String timeForSorting) {
            this.timeForSorting = timeForSorting;
        }

        public LatLng getDistanceOfTaskFromUser() {
            return distanceOfTaskFromUser;
        }

        public void setDistanceOfTaskFromUser(LatLng distanceOfTaskFromUser) {
            this.distanceOfTaskFromUser = distanceOfTaskFromUser;
        }
    }
}
