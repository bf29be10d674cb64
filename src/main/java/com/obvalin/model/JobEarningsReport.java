/*
 * Holds an earnings report as two FormulaField lists, one for the agent and one for the customer,
 * plus total, distance and duration strings, and parcels all five. Use the has checks before
 * reading a list, because the getters return the lists themselves and these may be null.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The earnings report of a completed task: the agent's and the customer's formula lines and the
 * totals.
 */
public class JobEarningsReport implements Parcelable {

    private ArrayList<FormulaField> formula_fields;
    private ArrayList<FormulaField> customer_formula_fields;
    private String total_fields;
    private String total_distance;
    private String total_duration;

    /**
     * Reads the two lists through FormulaField's CREATOR before the three strings, matching
     * writeToParcel. A list written as null comes back null.
     */
    private JobEarningsReport(Parcel in) {
        formula_fields = in.createTypedArrayList(FormulaField.CREATOR);
        customer_formula_fields = in.createTypedArrayList(FormulaField.CREATOR);
        total_fields = in.readString();
        total_distance = in.readString();
        total_duration = in.readString();
    }

    public static final Creator<JobEarningsReport> CREATOR = new Creator<JobEarningsReport>() {
        @Override
        public JobEarningsReport createFromParcel(Parcel in) {
            return new JobEarningsReport(in);
        }

        @Override
        public JobEarningsReport[] newArray(int size) {
            return new JobEarningsReport[size];
        }
    };

    /**
     * Returns false for both a null list and an empty one, so this one check covers both cases
     * before iterating getFormula_fields.
     */
    public boolean hasFormulaFields() {
        return formula_fields != null && !formula_fields.isEmpty();
    }

    public boolean hasCustomerFormulaFields() {
        return customer_formula_fields != null && !customer_formula_fields.isEmpty();
    }

    public ArrayList<FormulaField> getFormula_fields() {
        return formula_fields;
    }

    public ArrayList<FormulaField> getCustomer_formula_fields() {
        return customer_formula_fields;
    }

    public String getTotal_fields() {
        return total_fields;
    }

    public String getTotal_distance() {
        return total_distance;
    }

    public String getTotal_duration() {
        return total_duration;
    }

    /**
     * writeTypedList accepts a null list and records it as null, so an absent customer list still
     * parcels without error.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(formula_fields);
        dest.writeTypedList(customer_formula_fields);
        dest.writeString(total_fields);
        dest.writeString(total_distance);
        dest.writeString(total_duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
