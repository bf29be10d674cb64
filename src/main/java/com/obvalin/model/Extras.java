package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A task's extras: its invoice (the flag and the HTML shown after a ride) and the additional
 * information of the order.
 */
public class Extras implements Parcelable {

    private String invoice;
    private String invoice_html;
    @SerializedName("job_additional_info")
    private JobAdditionalInfo jobAdditionalInfo;

    private Extras(Parcel in) {
        invoice = in.readString();
        invoice_html = in.readString();
        jobAdditionalInfo = in.readParcelable(JobAdditionalInfo.class.getClassLoader());
    }

    public static final Creator<Extras> CREATOR = new Creator<Extras>() {
        @Override
        public Extras createFromParcel(Parcel in) {
            return new Extras(in);
        }

        @Override
        public Extras[] newArray(int size) {
            return new Extras[size];
        }
    };

    /**
     * @return true while an invoice is still to be shown; it is cleared once shown
     */
    public boolean hasInvoice() {
        return invoice != null && !invoice.isEmpty();
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getInvoice_html() {
        return invoice_html;
    }

    public JobAdditionalInfo getJobAdditionalInfo() {
        return jobAdditionalInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invoice);
        dest.writeString(invoice_html);
        dest.writeParcelable(jobAdditionalInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Information of the order the task came from: the id of its customer, whom the chat adds to
     * the task's channel.
     */
    public static class JobAdditionalInfo implements Parcelable {

        @SerializedName("customer_id")
        private String customerId;

        private JobAdditionalInfo(Parcel in) {
            customerId = in.readString();
        }

        public static final Creator<JobAdditionalInfo> CREATOR = new Creator<JobAdditionalInfo>() {
            @Override
            public JobAdditionalInfo createFromParcel(Parcel in) {
                return new JobAdditionalInfo(in);
            }

            @Override
            public JobAdditionalInfo[] newArray(int size) {
                return new JobAdditionalInfo[size];
            }
        };

        public String getYeloCustomerId() {
            return customerId;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(customerId);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
