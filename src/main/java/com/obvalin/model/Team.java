/*
 * Carries a team's id and name between screens as a Parcel. The name can be replaced after
 * creation, but the id comes only from parsing or from the Parcel. The Parcel constructor reads
 * the id and then the name, the same order writeToParcel writes them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team the agent belongs to.
 */
public class Team implements Parcelable {

    private int team_id;
    private String team_name;

    public Team() {
    }

    private Team(Parcel in) {
        team_id = in.readInt();
        team_name = in.readString();
    }

    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    public int getTeam_id() {
        return team_id;
    }

    public String getTeam_name() {
        return team_name;
    }

    public void setTeam_name(String team_name) {
        this.team_name = team_name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(team_id);
        dest.writeString(team_name);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
