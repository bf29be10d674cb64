package com.obvalin.utility.apis;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The map API's directions: the routes found between two points.
 */
public class DirectionData {

    public static class Data {
        @SerializedName("paths")
        @Expose
        private List<Path> paths;

        public List<Path> getPaths() {
            return paths;
        }
    }

    /**
     * One route: its length in meters and its encoded polyline.
     */
    public static class Path {
        @SerializedName("distance")
        @Expose
        private Double distance;

        @SerializedName("points")
        @Expose
        private String points;

        public Double getDistance() {
            return distance;
        }

        public String getPoints() {
            return points;
        }
    }
}
