/*
 * Declares the app's REST API as a Retrofit interface, with one method per server endpoint. Each
 * method returns void and takes a Callback, so Retrofit runs the request asynchronously and hands
 * the parsed response to that callback or reports a failure. Path and query values come from the
 * annotated parameters, and bodies are converted from model objects. Every method sends the same
 * fixed Authorization header through its @Headers annotation.
 */
package com.fenvivex.android.rest.service;

import com.fenvivex.android.model.Address;
import com.fenvivex.android.model.AssistantMessage;
import com.fenvivex.android.model.BetaUser;
import com.fenvivex.android.model.ImageModal;
import com.fenvivex.android.model.LongList;
import com.fenvivex.android.model.PinResponse;
import com.fenvivex.android.model.Prompts;
import com.fenvivex.android.model.RequestResponse;
import com.fenvivex.android.model.User;
import com.fenvivex.android.model.VerifiedCode;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface FinkeService {
    @Headers("Authorization: android:YOUR_API_KEY")
    @GET("/user/register/{phone}")
    void registerUser(@Path("phone") long phone, Callback<User> user);

    @Headers("Authorization: android:YOUR_API_KEY")
    @POST("/user/{userId}/update")
    void updateUser(@Path("userId") long id, @Body User user, Callback<User> callback);

    @Headers("Authorization: android:YOUR_API_KEY")
    @GET("/user/{userId}/request")
    void getUserRequests(@Path("userId") long id, Callback<RequestResponse> userRequestReponse);

    /**
     * The file name and content type travel as request headers, and the TypedFile supplies the raw
     * body bytes and their MIME type, so the upload is not a multipart form.
     */
    @POST("/user/{userId}/image")
    @Headers("Authorization: android:YOUR_API_KEY")
    void uploadImage(@Path("userId") long id, @Header("X-File-Name") String fileName, @Header("Content-Type") String contentType, @Body TypedFile image, Callback<ImageModal> callback);

    @Headers("Authorization: android:YOUR_API_KEY")
    @GET("/code/verify")
    void verifyCode(@Query("code") String code, Callback<VerifiedCode> callback);

    /**
     * The LongList body is converted to the request payload, and the response is parsed into a
     * list of Address objects.
     */
    @Headers("Authorization: android:YOUR_API_KEY")
    @POST("/address/getAddresses")
    void getAddresses(@Body LongList longList, Callback<ArrayList<Address>> callback);

    @Headers("Authorization: android:YOUR_API_KEY")
    @POST("/user/{userId}/addUpdateAddress")
    void addUpdateAddress(@Path("userId") long userId, @Body Address address, Callback<Address> addressCallback);

    @Headers("Authorization: android:YOUR_API_KEY")
    @POST("/user/registerBeta")
    void registerBetaUser(@Body BetaUser betaUser, Callback<BetaUser> callback);

    @Headers("Authorization: android:YOUR_API_KEY")
    @GET("/prompts/all")
    void getPromptMessages(Callback<Prompts> promptsCallback);

    /**
     * Both ids are placed in the URL path of a GET request, and the response body is handed to the
     * callback as a plain String.
     */
    @GET("/user/{userId}/removeAddress/{addressId}")
    @Headers("Authorization: android:YOUR_API_KEY")
    void deleteUserAddress(@Path("userId") long userId, @Path("addressId") long addressId, Callback<String> response);

    /**
     * The response type is written as a fully qualified name because the app's own model class
     * shares its simple name with retrofit.Callback.
     */
    @Headers("Authorization: android:YOUR_API_KEY")
    @GET("/user/{userId}/prompts/{promptId}/clicked")
    void logUserPrompt(@Path("userId") long userId, @Path("promptId") long promptId, Callback<com.fenvivex.android.model.Callback> response);

    /**
     * Retrofit writes the boolean into the query string as "retry=true" or "retry=false".
     */
    @GET("/user/{phone}/generateUserPin")
    @Headers("Authorization: android:YOUR_API_KEY")
    void generateUserPin(@Path("phone") long phone, @Query("retry") boolean isRetry, Callback<String> verificationCallback);

    @FormUrlEncoded
    @Headers("Authorization: android:YOUR_API_KEY")
    @POST("/user/{phone}/verifyUserPin")
    void verifyUserPin(@Path("phone") long phone, @Field("pin") int pin, Callback<PinResponse> verificationCallback);

    /**
     * The JSON object at this path is parsed into a map from message key to message text.
     */
    @Headers("Authorization: android:YOUR_API_KEY")
    @GET("/assets/js/messages.json")
    void getStaticMessages(Callback<HashMap<String, String>> messages);

    @Headers("Authorization: android:YOUR_API_KEY")
    @POST("/assistant/sendNotification")
    void sendNotificationToAssistant(@Body AssistantMessage assistantMessage, Callback<String> response);
}
