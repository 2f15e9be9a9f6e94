/*
 * Declares the server endpoints as a Retrofit interface whose calls return RxJava Observables of
 * parsed models. Most endpoints carry a Needs-signature pseudo-header whose value, query or form,
 * tells YaxiRequestInterceptor whether to sign the URL query or the form body. The interceptor
 * strips that header before the request is sent. The registration endpoint posts a JSON list
 * without that header and so is sent unsigned.
 */
package com.jallalin.yaxi.driver.api2;

import com.jallalin.yaxi.driver.model.ApiResponse;
import com.jallalin.yaxi.driver.model.FilledRequirement;
import com.jallalin.yaxi.driver.model.LaunchInfo;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

public interface YaxiApi {

    String NEEDS_SIGNATURE_QUERY = "Needs-signature: query";
    String NEEDS_SIGNATURE_FORM = "Needs-signature: form";

    @Headers(NEEDS_SIGNATURE_QUERY)
    @GET("2/drivers/launching_info")
    Observable<LaunchInfo> getLaunchingInfo(@Query("uuid") String uuid,
                                            @Query("driver_id") String driverId);

    @Headers(NEEDS_SIGNATURE_QUERY)
    @GET("2/debt/send_email")
    Observable<ApiResponse> sendDebtEmail(@Query("uuid") String uuid,
                                          @Query("email_address") String emailAddress,
                                          @Query("url") String url);

    @Headers(NEEDS_SIGNATURE_QUERY)
    @GET("2/drivers/report_driver_call")
    Observable<ApiResponse> sendDriverCall(@Query("uuid") String uuid,
                                           @Query("trip_id") String tripId);

    /**
     * The device identifier goes out under device_id here rather than uuid, and every location
     * figure is passed as an already formatted string.
     */
    @Headers(NEEDS_SIGNATURE_QUERY)
    @GET("2/drivers/location")
    Observable<ApiResponse> sendDriverLocation(@Query("device_id") String uuid,
                                               @Query("driver_id") String driverId,
                                               @Query("latlng") String latLng,
                                               @Query("heading") String heading,
                                               @Query("vertical_accuracy") String verticalAccuracy,
                                               @Query("horizontal_accuracy") String horizontalAccuracy,
                                               @Query("speed") String speed,
                                               @Query("altitude") String altitude);

    /**
     * Form encoding lets the interceptor read the body as key=value pairs, add the timestamp and
     * signature, and write the body back.
     */
    @Headers(NEEDS_SIGNATURE_FORM)
    @FormUrlEncoded
    @POST("2/drivers/installed_apps")
    Observable<ApiResponse> sendInstalledApps(@Field("driver_id") String driverId,
                                              @Field("app_list") String apps);

    @POST("2/drivers/register_driver_from_phone")
    Observable<ApiResponse> sendRegistrationRequirements(@Body List<FilledRequirement> requirements);

    @Headers(NEEDS_SIGNATURE_QUERY)
    @GET("2/trips/ring_doorbell")
    Observable<ApiResponse> sendRingDoorBell(@Query("uuid") String uuid,
                                             @Query("trip_id") String tripId,
                                             @Query("driver_id") String driverId);

    /**
     * This path lacks the 2/ prefix that the other endpoints use; the Boolean is sent as true or
     * false.
     */
    @Headers(NEEDS_SIGNATURE_QUERY)
    @GET("driver/change_availability")
    Observable<ApiResponse> setAvailability(@Query("uuid") String uuid,
                                            @Query("driver_id") String driverId,
                                            @Query("available") Boolean availability);

}
