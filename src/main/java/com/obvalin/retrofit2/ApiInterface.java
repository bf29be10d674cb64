/*
 * Each method only describes a request: calling it returns a Retrofit Call that sends nothing
 * until it is enqueued or executed. A Call runs once, so a retry needs clone(). Most calls answer
 * with the CommonResponse envelope, whose data the caller reads with toResponseModel or getData,
 * and the rest name their own response types. updateCustomFields takes a raw Map that the JSON
 * converter writes by the values' runtime types, so a CommonParams map goes with every value as a
 * JSON string, while a CommonParamJson map keeps numbers, booleans and nesting.
 */
package com.obvalin.retrofit2;

import com.google.gson.JsonObject;
import com.obvalin.model.CapacityResponse;
import com.obvalin.model.incentive.IncentiveResponse;
import com.obvalin.utility.placeapi.model.GeocodeAddress;
import com.obvalin.utility.placeapi.model.Predictions;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The server's calls. Each is a POST to its own name under the base URL of the RestClient that
 * made this interface; CommonParams maps go as form fields, CommonParamJson maps and JsonObjects
 * as a JSON body, MultipartParams maps as multipart parts.
 */
public interface ApiInterface {

    // Session, login and signup

    @FormUrlEncoded
    @POST("fleetLogin")
    Call<CommonResponse> fleetLogin(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fleetAccessTokenLogin")
    Call<CommonResponse> fleetAccessTokenLogin(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fleetSignUp")
    Call<CommonResponse> fleetSignUp(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fleetForgotPassword")
    Call<CommonResponse> fleetForgotPassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("verifyOTP")
    Call<CommonResponse> verifyOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("resendOTP")
    Call<CommonResponse> resendOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fleetLogout")
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("acknowledgeSignupVerification")
    Call<CommonResponse> acknowledgeSignupVerification(@FieldMap Map<String, String> params);

    @POST("submitSignUpTemplate")
    Call<CommonResponse> submitSignUpTemplate(@Body JsonObject params);

    @FormUrlEncoded
    @POST("getTeamTagsOnSignup")
    Call<CommonResponse> getTeamTagsOnSignup(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("viewSignupFleet")
    Call<CommonResponse> viewSignupFleet(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateFleetConsent")
    Call<CommonResponse> updateFleetConsent(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("insertCheckerFleet")
    Call<CommonResponse> insertCheckerFleet(@FieldMap Map<String, String> params);

    // Home: task lists, calendar and duty

    @FormUrlEncoded
    @POST("viewTaskForDate")
    Call<CommonResponse> viewTaskForDate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getNewTasks")
    Call<CommonResponse> getNewTasks(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("viewTasksForMonth")
    Call<CommonResponse> viewTasksForMonth(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getTemplates")
    Call<CommonResponse> getTemplates(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getPathForDate")
    Call<CommonResponse> getPathForDate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("changeFleetStatus")
    Call<CommonResponse> changeFleetStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("scanTasks")
    Call<CommonResponse> scanTasks(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getSupportEmail")
    Call<CommonResponse> getSupportEmail(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("compareFaceImage")
    Call<CommonResponse> compareFaceImage(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("addFaceCompareAttempts")
    Call<CommonResponse> addFaceCompareAttempts(@FieldMap Map<String, String> params);

    /**
     * Answers with this package's BaseModel, whose data Gson leaves as plain maps, lists, strings,
     * numbers and booleans for the caller to walk.
     */
    @FormUrlEncoded
    @POST("getJobsLatLngForHeatMap")
    Call<BaseModel> getJobsLatLngForHeatMap(@FieldMap Map<String, String> params);

    // Task detail and status

    @FormUrlEncoded
    @POST("changeJobStatus")
    Call<CommonResponse> changeJobStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("agentChangeJobStatus")
    Call<CommonResponse> agentChangeJobStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("viewTaskViaId")
    Call<CommonResponse> viewTaskViaId(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getRelatedTask")
    Call<CommonResponse> getRelatedTask(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("verifyTaskOtp")
    Call<CommonResponse> verifyTaskOtp(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getExtras")
    Call<CommonResponse> getExtras(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("exportJobPdf")
    Call<CommonResponse> exportJobPdf(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("makeMaskCall")
    Call<CommonResponse> makeMaskCall(@FieldMap Map<String, String> params);

    /**
     * Each Object value is turned into text by the client's string conversion (toString() unless
     * its converter factory supplies another), so a list or map arrives as that text and not as
     * JSON.
     */
    @FormUrlEncoded
    @POST("editTask")
    Call<CommonResponse> editTask(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("createTask")
    Call<CommonResponse> createTask(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("uploadUserRating")
    Call<CommonResponse> uploadUserRating(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fetchJobReport")
    Call<CommonResponse> fetchJobReport(@FieldMap Map<String, String> params);

    // Task history: notes, barcodes, images and signatures

    @Multipart
    @POST("addTaskDetails")
    Call<CommonResponse> addTaskDetails(@PartMap Map<String, RequestBody> params);

    /**
     * Each map entry becomes a form-data part named by its key and carrying its RequestBody's
     * content type; this map form adds no filename to a part.
     */
    @Multipart
    @POST("updateTaskDetail")
    Call<CommonResponse> updateTaskDetail(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("deleteTaskDetail")
    Call<CommonResponse> deleteTaskDetail(@FieldMap Map<String, String> params);

    // Custom fields

    /** Raw Map: callers send CommonParamJson maps, and the signature field a CommonParams map. */
    @POST("updateCustomFields")
    Call<CommonResponse> updateCustomFields(@Body Map params);

    @Multipart
    @POST("updateCustomFieldForFile")
    Call<CommonResponse> updateCustomFieldForFile(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("updateTableFields")
    Call<CommonResponse> updateTableFields(@FieldMap Map<String, String> params);

    /**
     * Another whole-JsonObject body, as with submitSignUpTemplate.
     */
    @POST("updateOfflineData")
    Call<CommonResponse> updateOfflineData(@Body JsonObject params);

    // Availability

    @FormUrlEncoded
    @POST("getWeekAvailability")
    Call<CommonResponse> getWeekAvailability(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("setDayAvailability")
    Call<CommonResponse> setDayAvailability(@FieldMap Map<String, String> params);

    // Earnings, wallet, incentives, capacity and payouts

    @FormUrlEncoded
    @POST("getWeeklyJobReport")
    Call<CommonResponse> getWeeklyJobReport(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getAgentWalletData")
    Call<CommonResponse> getAgentWalletData(@FieldMap Map<String, String> params);

    /**
     * Answers with IncentiveResponse instead of the envelope, and ApiResponseCallback checks a
     * status on it only if that class extends BaseResponse.
     */
    @FormUrlEncoded
    @POST("getIncentiveFleetReport")
    Call<IncentiveResponse> getIncentiveFleetReport(@FieldMap Map<String, String> params);

    /**
     * Likewise typed, as CapacityResponse.
     */
    @FormUrlEncoded
    @POST("getFleetCapacity")
    Call<CapacityResponse> getFleetCapacity(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getFreelancerJobForDate")
    Call<CommonResponse> getFreelancerJobForDate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("declineFreelancerJob")
    Call<CommonResponse> declineFreelancerJob(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getPaytmDetails")
    Call<CommonResponse> getPaytmDetails(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("registerPaytmAccount")
    Call<CommonResponse> registerPaytmAccount(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("deletePayoutAccount")
    Call<CommonResponse> deletePayoutAccount(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getPaytmTransactions")
    Call<CommonResponse> getPaytmTransactions(@FieldMap Map<String, String> params);

    // Stripe

    @FormUrlEncoded
    @POST("getStripeDetailsFleet")
    Call<CommonResponse> getStripeDetailsFleet(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("registerStripeAccount")
    Call<CommonResponse> registerStripeAccount(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateStripeDetailsFleet")
    Call<CommonResponse> updateStripeDetailsFleet(@FieldMap Map<String, String> params);

    /**
     * Multipart like updateTaskDetail, with one part per map entry.
     */
    @Multipart
    @POST("updateStripeDocsFleet")
    Call<CommonResponse> updateStripeDocsFleet(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("deleteStripeAccount")
    Call<CommonResponse> deleteStripeAccount(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("readTransferHistoryFleet")
    Call<CommonResponse> readTransferHistoryFleet(@FieldMap Map<String, String> params);

    // Profile and settings

    @FormUrlEncoded
    @POST("editProfile")
    Call<CommonResponse> editProfile(@FieldMap Map<String, String> params);

    /**
     * Also multipart: the caller wraps each value in a RequestBody with the content type it should
     * carry.
     */
    @Multipart
    @POST("uploadProfilePic")
    Call<CommonResponse> uploadProfilePic(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("submitFleetRight")
    Call<CommonResponse> submitFleetRight(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getAllLanguages")
    Call<CommonResponse> getAllLanguages(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getTranslations")
    Call<CommonResponse> getTranslations(@FieldMap Map<String, String> params);

    // Location, through RestClient.getApiInterfaceForLocationUpdate

    @FormUrlEncoded
    @POST("updateFleetLocation")
    Call<CommonResponse> updateFleetLocation(@FieldMap Map<String, String> params);

    // Maps, through RestClient.getJungleMapsApi

    @FormUrlEncoded
    @POST("getJungleMapsSearchReverse")
    Call<com.obvalin.utility.apis.BaseModel> getJungleMapsSearchReverse(@FieldMap Map<String, String> params);

    /**
     * utility.apis.BaseModel is a different class from this package's BaseModel, so it is named in
     * full. Its path, like every path here, resolves against the base URL of the client that made
     * this instance, so sending it through another client's instance posts it there instead. The
     * Object map values become text as in editTask.
     */
    @FormUrlEncoded
    @POST("getJungleMapsDirectionApi")
    Call<com.obvalin.utility.apis.BaseModel> getJungleMapsDirectionApi(@FieldMap Map<String, Object> params);

    /**
     * The answer is declared as a kotlin Pair of a String and a list of Predictions, built by
     * whatever converter the calling client uses.
     */
    @FormUrlEncoded
    @POST("getAddressFromJunglePlaceApi")
    Call<Pair<String, ArrayList<Predictions>>> getAddressFromJunglePlaceApi(@FieldMap Map<String, String> params);

    /**
     * Read straight into GeocodeAddress; ApiResponseCallback passes it to onSuccess without a
     * status check unless GeocodeAddress extends BaseResponse.
     */
    @FormUrlEncoded
    @POST("getPlaceDetailsFromPlaceID")
    Call<GeocodeAddress> getPlaceDetailsFromPlaceID(@FieldMap Map<String, String> params);
}
