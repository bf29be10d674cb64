/*
 * Holds one incentive record that Gson parses: amounts, a task count, a currency string, plan
 * details and a list of WeeklyReport rows. The record is written to and rebuilt from an Android
 * Parcel. The Parcel constructor reads the fields in the same order writeToParcel writes them, and
 * the nested PlanInfo and WeeklyReport objects are parcelled through their own CREATORs.
 */
package com.obvalin.model.incentive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class IncentiveData implements Parcelable {

    @SerializedName("amount")
    @Expose
    private int amount;
    @SerializedName("perTaskAmount")
    @Expose
    private int perTaskAmount;

    @SerializedName("total_tasks")
    @Expose
    private int total_tasks;

    @SerializedName("currency")
    @Expose
    private String currency;

    @SerializedName("plan_info")
    @Expose
    private PlanInfo planInfo;

    @SerializedName("weekly_report")
    @Expose
    private ArrayList<WeeklyReport> weeklyReport = null;


    public IncentiveData() {
    }

    protected IncentiveData(Parcel in) {
        // writeValue boxed each int as an Integer, and these casts unbox them in the written
        // order: amount, perTaskAmount, total_tasks.
        amount = (int) in.readValue(Integer.class.getClassLoader());
        perTaskAmount = (int) in.readValue(Integer.class.getClassLoader());
        total_tasks = (int) in.readValue(Integer.class.getClassLoader());
        planInfo = (PlanInfo) in.readValue(PlanInfo.class.getClassLoader());
        // readList fills an existing list, so one must be present
        weeklyReport = new ArrayList<>();
        in.readList(weeklyReport, WeeklyReport.class.getClassLoader());
        currency = in.readString();
    }

    public static final Creator<IncentiveData> CREATOR = new Creator<IncentiveData>() {
        @Override
        public IncentiveData createFromParcel(Parcel in) {
            return new IncentiveData(in);
        }

        @Override
        public IncentiveData[] newArray(int size) {
            return new IncentiveData[size];
        }
    };

    /**
     * Returns the count parsed from the "total_tasks" key.
     */
    public int getCompletedTasks() {
        return total_tasks;
    }

    public int getAmount() {
        return amount;
    }

    public int getPerTaskAmount() {
        return perTaskAmount;
    }

    public PlanInfo getPlanInfo() {
        return planInfo;
    }

    public ArrayList<WeeklyReport> getWeeklyReport() {
        return weeklyReport;
    }

    public String getCurrency() {
        // Falls back to the generic currency sign "¤" when Utils.isEmpty flags the stored
        // currency.
        return Utils.isEmpty(currency) ? "¤" : currency;
    }

    /**
     * currency is written last with writeString and read last with readString, after the nested
     * plan and the report list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(amount);
        dest.writeValue(perTaskAmount);
        dest.writeValue(total_tasks);

        dest.writeValue(planInfo);
        dest.writeList(weeklyReport);
        dest.writeString(currency);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
