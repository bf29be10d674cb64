/*
 * Routes the outcome of a Retrofit call to the subclass hooks success(T) and failure(APIError).
 * onResponse hands the response to resolve. For a 2xx response with a body, resolve reads the app
 * status from the body: four statuses reach success, the invalid-token status fails and
 * invalidates the session, and any other status fails. onFailure hands transport errors to
 * resolveError, which maps the throwable to a status code and a message. Every failure passes
 * through fireError, which dismisses the loader and may show a snackbar; the Activity is held
 * weakly.
 */
package com.obvalin.retrofit2;

import android.app.Activity;
import android.widget.Toast;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.retrofit2.model.BaseResponse;
import com.obvalin.utility.Log;
import com.obvalin.utility.Toaster;
import com.obvalin.utility.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <p>
 * Handle the response
 * <p/>
 */
public abstract class ResponseResolver<T extends BaseResponse> implements Callback<T> {

    private static final String TAG = "ResponseResolver";
    /**
     * The Activity is held weakly so a pending call does not keep it alive. get() may therefore
     * return null, and that null is passed on to getMessage and invalidateSession.
     */
    private final WeakReference<Activity> weakActivity;
    private Boolean showError = false;
    private boolean showLoader = false;
    public static final String UNEXPECTED_ERROR_OCCURRED = "Something went wrong. Please try again later";

    /**
     * Instantiates a new response resolver.
     *
     * @param activity
     *            the activity
     */
    public ResponseResolver(Activity activity) {
        this.weakActivity = new WeakReference<>(activity);
    }


    /**
     * Instantiates a new response resolver.
     *
     * @param activity
     *            the activity
     */
    public ResponseResolver(Activity activity,Boolean showLoader) {
        this.weakActivity = new WeakReference<>(activity);
        this.showLoader = showLoader;
        // The loader appears as soon as the resolver is built, so the resolver should be created
        // right before the call is enqueued.
        if (showLoader)ProgressDialog.INSTANCE.show(activity);
    }


    /**
     * Instantiates a new response resolver.
     *
     * @param activity
     *            the activity
     */
    public ResponseResolver(Activity activity, Boolean showLoader, Boolean showError) {
        this.weakActivity = new WeakReference<>(activity);
        this.showError =  showError;
        this.showLoader = showLoader;
        if (showLoader)ProgressDialog.INSTANCE.show(activity);
    }


    /**
     * Success.
     *
     * @param call
     *            the call
     * @param response
     *            the response
     */
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        Log.e(TAG, "success: \t" + response.code() + " ");
        if (showLoader)ProgressDialog.dismiss();
        // Any Throwable from resolve, including one thrown by the subclass's success(), is
        // reported as a PARSING_ERROR failure. So failure can follow a success() that threw
        // midway.
        try {
            resolve(call, response);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "success: " + e.getMessage() + "\t" + response.code());
            fireError(call, new APIError<>(Codes.StatusCode.PARSING_ERROR.getStatusCode(), Constants.StatusDescription.PARSING_ERROR.getMessage(weakActivity.get())));
        }
    }

    /**
     * Resolve.
     *
     * @param response
     *            the response
     */
    private void resolve(Call<T> call, Response<T> response) {

        if (response.isSuccessful() && response.body() != null) {

            BaseResponse baseResponse = response.body();
            // If the lookup yields null, the switch throws NullPointerException, which onResponse
            // turns into a parsing-error failure.
            final Codes.StatusCode statusCode = Codes.StatusCode.get(baseResponse.getStatus());
            // The error is built before the switch so the error branches carry the body's status,
            // its message and the body itself.
            APIError apiError = new APIError<>(baseResponse.getStatus(), baseResponse.getMessage(), response.body());

            switch (statusCode) {

                case AVAIBALITY_STATUS_CHANGED:
                case TASK_DELETED:
                case ACTION_COMPLETE:
                case PICK_UP_INCOMPLETE:
                    Toaster.success(call.request().url().toString());
                    success(response.body());
                    break;

                case INVALID_ACCESS_TOKEN:
                    // failure is reported before the session is invalidated, and fireError skips
                    // the snackbar for this status.
                    fireError(call, apiError);
                    AppManager.getInstance().invalidateSession(weakActivity.get(), true);
                    break;

                default:
                    fireError(call, apiError);
                    break;
            }
        } else {
            // Non-2xx responses and 2xx responses without a body both land here, with the HTTP
            // code and reason phrase, for example 500 and its reason.
            fireError(call, new APIError<>(response.code(), response.message()));
        }
    }

    /**
     * Fire error.
     *
     * @param apiError the api error
     */
    private void fireError(Call<T> call, APIError apiError) {
        // The loader is dismissed regardless of showLoader, unlike onResponse, which checks it.
        ProgressDialog.dismiss();

        Toaster.error(call.request().url().toString());

        // The snackbar appears only when showError is set, the Activity is still alive and the
        // status is not the invalid-token one. It is posted through runOnUiThread.
        if (showError && weakActivity.get() != null && checkAuthorizationError(apiError)) {
            weakActivity.get().runOnUiThread(() -> Utils.snackBar(weakActivity.get(), apiError.getMessage(), Toast.LENGTH_SHORT));
        }
        // failure is called even when the Activity is gone.
        failure(apiError);
    }

    /**
     * Check if authorization error exists in APIError
     * @param apiError contains details of error
     * @return true if it is not an unauthorized error else false.
     */
    private Boolean checkAuthorizationError(APIError apiError) {
        return apiError.getStatusCode()!= Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode();
    }

    /**
     * Success.
     *
     * @param t the t
     */
    protected abstract void success(T t);

    @Override
    public void onFailure(Call<T> call, Throwable error) {
        Log.e(TAG, "failure: \t" + error.getCause());
        ProgressDialog.dismiss();
        resolveError(call, error);

    }

    /**
     * Failure.
     *
     * @param apiError the api error
     */
    protected abstract void failure(APIError apiError);


    /**
     * Resolve Error.
     *
     * @param error the error
     */
    private void resolveError(Call<T> call, Throwable error) {
        // The code stays NONE unless the throwable is one of the three network types or
        // IllegalStateException, while the message is chosen separately. For example,
        // SocketTimeoutException gives NETWORK_ERROR with SOCKET_TIMED_OUT, but
        // SSLHandshakeException gives NONE with SSL_HANDSHAKE_FAILED.
        Codes.StatusCode errorCode = Codes.StatusCode.NONE;
        Log.e("resolveNetworkError =", String.valueOf(error.toString()));
        if (error instanceof UnknownHostException || error instanceof SocketTimeoutException || error instanceof ConnectException) {
            errorCode = Codes.StatusCode.NETWORK_ERROR;

        } else if (error instanceof IllegalStateException) {
            errorCode = Codes.StatusCode.PARSING_ERROR;
        }
        APIError apiError = new APIError<>(errorCode.getStatusCode(), resolveNetworkError(error).getMessage(weakActivity.get()));
        fireError(call, apiError);
    }

    /**
     * Resolve network error.
     *
     * @param httpError : the throwable error
     * @return string message of the error
     */
    private Constants.StatusDescription resolveNetworkError(Throwable httpError) {
        // The order of these checks matters. The earlier types are all IOException subclasses, and
        // SSLHandshakeException is an SSLException, so moving the SSLException or IOException
        // check up would hide the more specific messages.
        if (httpError instanceof UnknownHostException) return Constants.StatusDescription.NO_INTERNET;
        if (httpError instanceof SocketTimeoutException) return Constants.StatusDescription.SOCKET_TIMED_OUT;
        if (httpError instanceof ConnectTimeoutException) return Constants.StatusDescription.CONNECTION_TIMED_OUT;
        if (httpError instanceof SSLHandshakeException) return Constants.StatusDescription.SSL_HANDSHAKE_FAILED;
        if (httpError instanceof ConnectException) return Constants.StatusDescription.CONNECTION_REFUSED;
        if (httpError instanceof SSLException) return Constants.StatusDescription.CONNECTION_RESET_BY_PEER;
        if (httpError instanceof IOException) return Constants.StatusDescription.UNEXPECTED_END_OF_STREAM;
        if (httpError instanceof IllegalStateException) return Constants.StatusDescription.PARSING_ERROR;
        Log.e(TAG, "resolveNetworkError: " + httpError.getMessage());
        Log.e(TAG, "resolveNetworkError: " + httpError);
        // Reached for throwables that are neither an IOException nor an IllegalStateException.
        return Constants.StatusDescription.UNKNOWN_ERROR_OCCURRED;

}
}
