package com.obvalin.retrofit2;

import android.app.Activity;
import android.widget.Toast;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.retrofit2.model.BaseResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <p>
 * Handle the response of a call whose body may be of any type, the envelope or not
 * <p/>
 * A body reaches onSuccess. An HTTP error, or an envelope whose status is not ACTION_COMPLETE,
 * reaches onError(NetworkError); an invalid access token also ends the session. A call that got
 * no answer reaches onError(Call, Throwable) and then onFailure(Throwable).
 */
public abstract class ApiResponseCallback<T> implements Callback<T> {

    private final WeakReference<Activity> weakActivity;
    private final boolean showLoader;
    private final boolean showError;

    public ApiResponseCallback(Activity activity, Boolean showLoader, Boolean showError) {
        this.weakActivity = new WeakReference<>(activity);
        this.showLoader = showLoader;
        this.showError = showError;
        if (showLoader) ProgressDialog.INSTANCE.show(activity);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (showLoader) ProgressDialog.dismiss();
        T body = response.body();
        if (!response.isSuccessful() || body == null) {
            onError(new NetworkError(weakActivity.get(), response.message()));
        } else if (body instanceof BaseResponse && ((BaseResponse) body).getStatus() != Codes.StatusCode.ACTION_COMPLETE.getStatusCode()) {
            BaseResponse baseResponse = (BaseResponse) body;
            onError(new NetworkError(weakActivity.get(), baseResponse.getMessage()));
            if (baseResponse.getStatus() == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
                AppManager.getInstance().invalidateSession(weakActivity.get(), true);
            }
        } else {
            onSuccess(response.code(), response.message(), body);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onError(call, t);
    }

    /**
     * Success, with the HTTP code and message; passes the body on to onSuccess(T, String).
     */
    public void onSuccess(int responseCode, String message, T response) {
        onSuccess(response, message);
    }

    /**
     * Success: override to read the body.
     */
    public void onSuccess(T t, String message) {
    }

    /**
     * The call got no answer.
     */
    public void onError(Call<T> call, Throwable error) {
        if (showLoader) ProgressDialog.dismiss();
        onFailure(error);
    }

    /**
     * The call got no answer: shown as a network error.
     */
    public void onFailure(Throwable failure) {
        Constants.StatusDescription description = failure instanceof IOException ? Constants.StatusDescription.NO_INTERNET : Constants.StatusDescription.UNKNOWN_ERROR_OCCURRED;
        onError(new NetworkError(weakActivity.get(), description.getMessage(weakActivity.get())));
    }

    /**
     * The value the map API sends as a number, to two decimals (as it came when it isn't one).
     */
    public String twoDecimal(String value) {
        try {
            return String.format(java.util.Locale.ENGLISH, "%.2f", Double.parseDouble(value));
        } catch (NumberFormatException | NullPointerException e) {
            return value;
        }
    }

    /**
     * An error answer: its message is shown when the caller asked for errors to be shown.
     */
    public void onError(NetworkError error) {
        if (showError) error.showSnackBar(Toast.LENGTH_SHORT);
    }
}
