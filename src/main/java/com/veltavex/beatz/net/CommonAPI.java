/*
 * Declares the Retrofit service for the app's REST backend. Each method maps to one relative
 * endpoint path, resolved against the base URL of the Retrofit instance that creates it. Calling a
 * method only builds a Call; nothing is sent until the caller runs execute or enqueue, and each
 * Call runs once. Typed responses depend on that instance's converter, while methods returning
 * ResponseBody hand back raw bytes. Arguments travel as query parameters, query maps, or a body
 * object or map converted by the same converter.
 */
package com.veltavex.beatz.net;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.veltavex.beatz.net.dto.request.AlbumListRequest;
import com.veltavex.beatz.net.dto.request.AlbumRequest;
import com.veltavex.beatz.net.dto.request.ArtistFollowRequest;
import com.veltavex.beatz.net.dto.request.ArtistListRequest;
import com.veltavex.beatz.net.dto.request.ArtistRequest;
import com.veltavex.beatz.net.dto.request.ChangePasswordRequest;
import com.veltavex.beatz.net.dto.request.ForgotPasswordRequest;
import com.veltavex.beatz.net.dto.request.GenreListRequest;
import com.veltavex.beatz.net.dto.request.InviteFriendRequest;
import com.veltavex.beatz.net.dto.request.NotificationListRequest;
import com.veltavex.beatz.net.dto.request.OTPRequest;
import com.veltavex.beatz.net.dto.request.SaveProfileRequest;
import com.veltavex.beatz.net.dto.request.SignInRequest;
import com.veltavex.beatz.net.dto.request.SignUpRequest;
import com.veltavex.beatz.net.dto.request.SocialSignInRequest;
import com.veltavex.beatz.net.dto.request.SongLikeRequest;
import com.veltavex.beatz.net.dto.request.SongListRequest;
import com.veltavex.beatz.net.dto.request.UserSettingsRequest;
import com.veltavex.beatz.net.dto.response.AlbumDetailResponse;
import com.veltavex.beatz.net.dto.response.AlbumListResponse;
import com.veltavex.beatz.net.dto.response.AnalyticsResponse;
import com.veltavex.beatz.net.dto.response.ArtistDetailsResponse;
import com.veltavex.beatz.net.dto.response.ArtistFollowResponse;
import com.veltavex.beatz.net.dto.response.ArtistListResponse;
import com.veltavex.beatz.net.dto.response.AudioResponse;
import com.veltavex.beatz.net.dto.response.AuthenticationResponse;
import com.veltavex.beatz.net.dto.response.BaseResponse;
import com.veltavex.beatz.net.dto.response.BasicResponse;
import com.veltavex.beatz.net.dto.response.ChangePasswordResponse;
import com.veltavex.beatz.net.dto.response.ConfigResponse;
import com.veltavex.beatz.net.dto.response.DislikeAllResponse;
import com.veltavex.beatz.net.dto.response.ForgotPasswordResponse;
import com.veltavex.beatz.net.dto.response.GenreListResponse;
import com.veltavex.beatz.net.dto.response.HomeResponse;
import com.veltavex.beatz.net.dto.response.ImageUploadResponse;
import com.veltavex.beatz.net.dto.response.NotificationListResponse;
import com.veltavex.beatz.net.dto.response.OTPResponse;
import com.veltavex.beatz.net.dto.response.OfflineDownloadResponse;
import com.veltavex.beatz.net.dto.response.PlaySharedResponse;
import com.veltavex.beatz.net.dto.response.ReferralResponse;
import com.veltavex.beatz.net.dto.response.SearchResponse;
import com.veltavex.beatz.net.dto.response.SearchSuggestionResponse;
import com.veltavex.beatz.net.dto.response.SignInResponse;
import com.veltavex.beatz.net.dto.response.SignUpResponse;
import com.veltavex.beatz.net.dto.response.SongLikeResponse;
import com.veltavex.beatz.net.dto.response.SongListResponse;
import com.veltavex.beatz.net.dto.response.SubscriptionResponse;
import com.veltavex.beatz.net.dto.response.TokenValidityResponse;
import com.veltavex.beatz.net.dto.response.UserDataResponse;
import com.veltavex.beatz.net.dto.response.UserRegistrationResponse;
import com.veltavex.beatz.net.dto.response.UserSettingsResponse;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit generates the implementation, and every method below must keep exactly one HTTP method
 * annotation.
 */
public interface CommonAPI {

    /**
     * This is a POST with the id as a query parameter and no body.
     */
    @POST("authenticate")
    Call<AuthenticationResponse> authenticate(@Query("id") String number);

    @POST("config")
    Call<ConfigResponse> config();

    /**
     * userRegistration and offlineSongDownload post a plain string map, so the field names are not
     * checked at compile time.
     */
    @POST("userRegistration")
    Call<UserRegistrationResponse> userRegistration(@Body Map<String, String> body);

    /**
     * The token check sends its single value as query parameter p.
     */
    @GET("isTokenValid")
    Call<TokenValidityResponse> isTokenValid(@Query("p") String pCode);

    @POST("home")
    Call<HomeResponse> home();

    @POST("offlineSongDownload")
    Call<OfflineDownloadResponse> offlineSongDownload(@Body Map<String, String> body);

    @GET("autoCompleteSuggestions")
    Call<SearchSuggestionResponse> autoCompleteSuggestions(@Query("queryString") String queryString);

    @POST("albumDetails")
    Call<AlbumDetailResponse> albumDetails(@Body AlbumRequest request);

    @POST("radioDetails")
    Call<AlbumDetailResponse> radioDetails(@Body AlbumRequest request);

    /**
     * Each map entry becomes a query parameter on homePageItemDetails. Retrofit rejects a null key
     * or value in a QueryMap.
     */
    @GET("homePageItemDetails")
    Call<HomeResponse> content(@QueryMap Map<String,String> queryMap);

    @POST("artistDetails")
    Call<ArtistDetailsResponse> artistDetails(@Body ArtistRequest request);

    /**
     * This returns a raw ResponseBody, which the caller has to read or close, or the underlying
     * connection is not released.
     */
    @GET("updateViews")
    Call<ResponseBody> playAnalytics(@QueryMap Map<String, String> queryMap);

    /**
     * Sends a list of per-event maps in one POST, so several offline records go in a single
     * request.
     */
    @POST("updateVideoEstimatedMinutesWatchedOffLine")
    Call<AnalyticsResponse> offlineTracking(@Body ArrayList<Map<String, String>> body);

    @GET("updateVideoEstimatedMinutesWatched")
    Call<ResponseBody> updateEstimatedMinutesWatched(@QueryMap Map<String, String> queryMap);

    @GET("download")
    Call<ResponseBody> download(@QueryMap Map<String, String> queryMap);

    /**
     * Shares its path with the POST dislikeAll further down. Retrofit treats the two as separate
     * requests, told apart by HTTP method and by how the arguments are sent.
     */
    @GET("dislikeAll")
    Call<ResponseBody> dislikeAllInAnalytics(@QueryMap Map<String, String> queryMap);

    /**
     * Song lists come from the trackList path. callerTuneList and songLikedList use the same
     * request and response types.
     */
    @POST("trackList")
    Call<SongListResponse> songsList(@Body SongListRequest request);

    @POST("artistList")
    Call<ArtistListResponse> artistList(@Body ArtistListRequest request);

    @POST("radioList")
    Call<AlbumListResponse> radioList(@Body AlbumListRequest request);

    @POST("chartList")
    Call<AlbumListResponse> chartList(@Body AlbumListRequest request);

    @POST("playlistList")
    Call<AlbumListResponse> playlistList(@Body AlbumListRequest request);

    @POST("concertList")
    Call<AlbumListResponse> concertList(@Body AlbumListRequest request);

    @POST("albumList")
    Call<AlbumListResponse> albumList(@Body AlbumListRequest request);

    @POST("callerTuneList")
    Call<SongListResponse> callerTuneList(@Body SongListRequest request);

    @POST("like")
    Call<SongLikeResponse> songLike(@Body SongLikeRequest request);

    /**
     * This posts to the subscribe path although the method is named artistFollow. follow and
     * unFollow below are separate GET calls.
     */
    @POST("subscribe")
    Call<ArtistFollowResponse> artistFollow(@Body ArtistFollowRequest request);

    @POST("likedAudios")
    Call<SongListResponse> songLikedList(@Body SongListRequest request);

    /**
     * This GET like with query parameters is separate from the POST like above, which takes a
     * SongLikeRequest and returns a typed response.
     */
    @GET("like")
    Call<ResponseBody> like(@QueryMap Map<String, String> queryMap);

    @GET("unLike")
    Call<ResponseBody> unLike(@QueryMap Map<String, String> queryMap);

    @GET("addToQueue")
    Call<ResponseBody> addToQueue(@QueryMap Map<String, String> queryMap);

    @GET("share")
    Call<ResponseBody> shareAnalytics(@QueryMap Map<String, String> queryMap);

    @GET("removeFromQueue")
    Call<ResponseBody> removeFromQueue(@QueryMap Map<String, String> queryMap);

    @GET("skiza")
    Call<ResponseBody> skiza(@QueryMap Map<String, String> queryMap);

    @GET("follow")
    Call<ResponseBody> follow(@QueryMap Map<String, String> queryMap);

    @GET("unFollow")
    Call<ResponseBody> unFollow(@QueryMap Map<String, String> queryMap);

    @POST("changePassword")
    Call<ChangePasswordResponse> changePassword(@Body ChangePasswordRequest request);

    /**
     * The path setetone differs from the method name setTone, so renaming either one must keep the
     * annotation path unchanged.
     */
    @POST("setetone")
    Call<BaseResponse> setTone(@Body Map<String, String> body);

    /**
     * The path is capitalised, and Retrofit sends it as written, so the case must match the
     * server.
     */
    @POST("Unsubscribe")
    Call<BaseResponse> unsubscribe(@Body Map<String, String> body);

    @POST("followedArtists")
    Call<ArtistListResponse> followedArtists(@Body ArtistListRequest request);

    /**
     * Returns a BasicResponse rather than a raw body, unlike the other GET analytics calls that
     * take a query map.
     */
    @GET("saveSearchHistory")
    Call<BasicResponse> saveSearchHistory(@QueryMap Map<String, String> queryMap);

    /**
     * Like autoCompleteSuggestions, this sends the search text as queryString, which Retrofit
     * URL-encodes.
     */
    @GET("searchAll")
    Call<SearchResponse> searchAll(@Query("queryString") String queryString);

    @POST("notification")
    Call<NotificationListResponse> notification(@Body NotificationListRequest request);

    @POST("genreList")
    Call<GenreListResponse> genreList(@Body GenreListRequest request);

    @POST("dislikeAll")
    Call<DislikeAllResponse> dislikeAll(@Body Map<String, String> body);

    @POST("played")
    Call<PlaySharedResponse> played(@Body Map<String, String> body);

    @POST("shared")
    Call<PlaySharedResponse> shared(@Body Map<String, String> body);

    @POST("login")
    Call<SignInResponse> signIn(@Body SignInRequest request);

    @POST("signup")
    Call<SignUpResponse> signUp(@Body SignUpRequest request);

    @POST("verifyOtp")
    Call<OTPResponse> verifyOtp(@Body OTPRequest request);

    @POST("resendOtp")
    Call<OTPResponse> resendOtp();

    @GET("referralRequest")
    Call<ReferralResponse> referralRequest(@QueryMap Map<String, String> queryParams);

    @POST("inviteFriend")
    Call<BasicResponse> inviteFriend(@Body InviteFriendRequest request);

    /**
     * userData, logout, userSetting and config post with no arguments at all.
     */
    @POST("userData")
    Call<UserDataResponse> userData();

    @POST("logout")
    Call<BasicResponse> logout();

    @POST("forgotPassword")
    Call<ForgotPasswordResponse> forgotPassword(@Body ForgotPasswordRequest request);

    /**
     * The part name carries a closing quote and a filename, so the Content-Disposition header
     * names the form field file with filename file.png on every upload, whatever the image format.
     */
    @Multipart
    @POST("editProfileImage")
    Call<ImageUploadResponse> userImageUpload(@Part("file\"; filename=\"file.png\" ") RequestBody file);

    @POST("editProfile")
    Call<BasicResponse> editProfile(@Body SaveProfileRequest request);

    @POST("userSetting")
    Call<UserSettingsResponse> userSetting();

    @POST("updateUserSetting")
    Call<BasicResponse> updateUserSetting(@Body UserSettingsRequest request);

    /**
     * fbLogin and googleLogin share SocialSignInRequest and differ only by path.
     */
    @POST("fbLogin")
    Call<BasicResponse> fbLogin(@Body SocialSignInRequest request);

    @POST("googleLogin")
    Call<BasicResponse> googleLogin(@Body SocialSignInRequest request);

    /**
     * Looks up one song by its resourceCode query value.
     */
    @GET("songInfo")
    Call<AudioResponse> songInfo(@Query("resourceCode") String resourceCode);

    /**
     * The method name and path differ: subscriptionInfo posts a map body to getUserInfo and
     * expects a SubscriptionResponse.
     */
    @POST("getUserInfo")
    Call<SubscriptionResponse> subscriptionInfo(@Body Map<String, String> body);

}
