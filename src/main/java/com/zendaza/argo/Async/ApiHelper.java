/*
 * Builds and sends requests to the API and OAuth servers through one shared asynchronous client.
 * Each public method picks a path, shapes its parameters with the user, me or meAnd helpers, and
 * hands the caller's CallbackHandler to the library, which reports the result later; nothing here
 * waits for or reads a response. The api helper both composes the URL and sets the bearer header
 * on the shared client, so each call through it sends the token current at that moment.
 * RequestParams passed in are filled in place, not copied, so a caller's object comes back
 * changed.
 */
package com.zendaza.argo.Async;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;

import java.io.InputStream;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Client of the API server (ArgoConstants.API_SERVER_URL). Every call carries the OAuth token as
 * "Authorization: Bearer", and reports through the given CallbackHandler. GET sends its params in the
 * query, POST as a form (multipart when a file is attached). "userCallNumber" is the user a call is
 * about, or me (MY_CALL_NUMBER) for calls on my own account; "targetCallNumber" is the other user.
 */
public class ApiHelper {
    /**
     * Created when the class loads and shared by every caller, so all of them also share the one
     * client below and the Authorization header that api sets on it.
     */
    private static final ApiHelper instance = new ApiHelper();

    // Each request gets its own context over the client's one: in the shared context, requests running
    // at once overwrite each other's connection ("Connection has been shut down").
    private final AsyncHttpClient client = new AsyncHttpClient() {
        // Wrapping the library's context in a new BasicHttpContext keeps attributes written during
        // one request local to it, while lookups that miss fall through to the shared parent
        // context, so settings the client keeps there still apply.
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext context, HttpUriRequest request,
                                                       String contentType, ResponseHandlerInterface handler, Context ctx) {
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(context), request, contentType, handler, ctx);
        }
    };

    public static ApiHelper getInstance() {
        return instance;
    }

    /**
     * The header is stored on the shared client, not on one request, and is re-set before every
     * call so a token changed in ArgoConstants.ACCESS_TOKEN is used by the next request; path is
     * appended as is, so API_SERVER_URL must end with the separator.
     */
    private String api(String path) {
        client.addHeader("Authorization", "Bearer " + ArgoConstants.ACCESS_TOKEN);
        return ArgoConstants.API_SERVER_URL + path;
    }

    /**
     * Used for lookups about another user: the given number goes out as userCallNumber, and my own
     * number is not sent.
     */
    private static RequestParams user(String userCallNumber) {
        return new RequestParams("userCallNumber", userCallNumber);
    }

    /**
     * Mutates and returns the given object, adding or replacing userCallNumber with my number;
     * with null it starts empty, so me(null) yields just {userCallNumber=MY_CALL_NUMBER}.
     */
    private static RequestParams me(RequestParams params) {
        if (params == null) params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        return params;
    }

    private static RequestParams meAnd(String targetCallNumber, RequestParams params) {
        params = me(params);
        params.put("targetCallNumber", targetCallNumber);
        return params;
    }

    // --- login / account

    public void getOAuthAccessToken(CallbackHandler handler) {
        // Goes to the separate OAuth URL without api, so no bearer header is set by this call; it
        // asks for a client-credentials grant.
        client.post(ArgoConstants.OAUTH_API_URL, new RequestParams("grant_type", "client_credentials"), handler);
    }

    public void userCheck(RequestParams params, CallbackHandler handler) {
        // The sign-up and sign-in calls in this group send the caller's params unchanged, with no
        // userCallNumber added.
        client.post(api("user/check"), params, handler);
    }

    public void externalUserCheck(RequestParams params, CallbackHandler handler) {
        client.post(api("user/external/check"), params, handler);
    }

    public void userRegist(RequestParams params, CallbackHandler handler) {
        client.post(api("user/regist"), params, handler);
    }

    public void userExternalRegist(RequestParams params, CallbackHandler handler) {
        client.post(api("user/external/regist"), params, handler);
    }

    public void userForgotPassword(RequestParams params, CallbackHandler handler) {
        client.post(api("user/forgot/password"), params, handler);
    }

    public void uploadProfileImg(RequestParams params, CallbackHandler handler) {
        // me adds my number into the caller's params before sending.
        client.post(api("user/profile/img/upload"), me(params), handler);
    }

    public void updateUserInfo(RequestParams params, CallbackHandler handler) {
        client.post(api("user/info/update"), me(params), handler);
    }

    public void deleteArgoUser(CallbackHandler handler) {
        // The only field sent is my own call number; the server has nothing else to identify the
        // account by.
        client.post(api("user/delete"), me(null), handler);
    }

    public void postCertifyAdultCertVerity(RequestParams params, CallbackHandler handler) {
        client.post(api("certify/adult"), params, handler);
    }

    public void lookupUserInfo(String userCallNumber, CallbackHandler handler) {
        client.get(api("user/info"), user(userCallNumber), handler);
    }

    public void userProfileImgDownload(String userCallNumber, CallbackHandler handler) {
        client.get(api("user/profile/img"), user(userCallNumber), handler);
    }

    public void checkProfileChanges(CallbackHandler handler) {
        client.get(api("user/profile/changes"), me(null), handler);
    }

    public void notifyProfileCheckDone(String userCallNumber, CallbackHandler handler) {
        client.post(api("user/profile/changes/done"), meAnd(userCallNumber, null), handler);
    }

    public void userDeviceInfoLookup(String userCallNumber, CallbackHandler handler) {
        client.get(api("user/device"), user(userCallNumber), handler);
    }

    public void userDeviceInfoSave(String userCallNumber, RequestParams params, CallbackHandler handler) {
        // params must be non-null here, unlike the me helpers; the given number replaces any
        // userCallNumber already in it, and it need not be mine.
        params.put("userCallNumber", userCallNumber);
        client.post(api("user/device/save"), params, handler);
    }

    public void sendAppUseHistory(RequestParams params, CallbackHandler handler) {
        client.post(api("app/use/history"), params, handler);
    }

    // --- sync at launch

    public void getSyncDate(CallbackHandler handler) {
        client.get(api("sync/date"), me(null), handler);
    }

    public void remainTokenLookup(CallbackHandler handler) {
        client.get(api("token/remain"), me(null), handler);
    }

    public void tokenInfoLookup(CallbackHandler handler) {
        // No query parameters at all; only the bearer header goes with it.
        client.get(api("token/info"), handler);
    }

    public void tokenHeartInfoLookup(CallbackHandler handler) {
        client.get(api("token/heart/info"), handler);
    }

    public void serverDataLookup(CallbackHandler handler) {
        client.get(api("server/data"), handler);
    }

    public void friendListLookup(RequestParams params, CallbackHandler handler) {
        // The caller supplies the whole query, including whose friends to list.
        client.get(api("friend/list"), params, handler);
    }

    public void checkMyFriendsInfo(CallbackHandler handler) {
        client.get(api("friend/info"), me(null), handler);
    }

    public void beCutout(CallbackHandler handler) {
        client.get(api("friend/becutout"), me(null), handler);
    }

    public void regionFilterLookup(RequestParams params, CallbackHandler handler) {
        client.get(api("region/filter"), params, handler);
    }

    public void regionFilterChargeLookup(RequestParams params, CallbackHandler handler) {
        client.get(api("region/filter/charge"), params, handler);
    }

    public void friendLikeItList(String userCallNumber, CallbackHandler handler) {
        client.get(api("friend/likeit/list"), user(userCallNumber), handler);
    }

    public void getProhibited(CallbackHandler handler) {
        client.get(api("prohibited"), handler);
    }

    public void getRecommendVideoSetting(RequestParams params, CallbackHandler handler) {
        client.get(api("recommend/video/setting"), params, handler);
    }

    public void tokenLastHistoryLookup(String tokenId, CallbackHandler handler) {
        // For tokenId "7" the query is userCallNumber=MY_CALL_NUMBER&tokenId=7.
        RequestParams params = me(null);
        params.put("tokenId", tokenId);
        client.get(api("token/last/history"), params, handler);
    }

    // --- tokens

    public void useToken(RequestParams params, CallbackHandler handler) {
        client.post(api("token/use"), me(params), handler);
    }

    public void giftToken(String consumerUserCallNumber, RequestParams params, CallbackHandler handler) {
        client.post(api("token/gift"), meAnd(consumerUserCallNumber, params), handler);
    }

    public void purchaseToken(RequestParams params, CallbackHandler handler, Activity activity) {
        // Passing the activity ties the request to that context in the library's request
        // bookkeeping, which the other calls do not do.
        client.post(activity, api("token/purchase"), me(params), handler);
    }

    public void postAppLog(RequestParams params, CallbackHandler handler) {
        client.post(api("app/log"), params, handler);
    }

    // --- calls and hosts

    public void getHostInfo(String userCallNumber, CallbackHandler handler) {
        client.get(api("host/info"), user(userCallNumber), handler);
    }

    public void getHostOption(CallbackHandler handler) {
        client.get(api("host/option"), me(null), handler);
    }

    public void postAppEvent(RequestParams params, CallbackHandler handler) {
        client.post(api("app/event"), params, handler);
    }

    public void postHostDirectCallResult(RequestParams params, CallbackHandler handler) {
        client.post(api("host/directcall/result"), params, handler);
    }

    public void postHostMatchingResult(RequestParams params, CallbackHandler handler) {
        client.post(api("host/matching/result"), params, handler);
    }

    public void uploadHostScreenShot(RequestParams params, CallbackHandler handler) {
        client.post(api("host/screenshot/upload"), params, handler);
    }

    // --- friends and other users

    public void userAddFriend(String userCallNumber, RequestParams params, CallbackHandler handler) {
        // The friend and alarm changes below all send me as userCallNumber and the other user as
        // targetCallNumber, merged into the caller's params.
        client.post(api("friend/add"), meAnd(userCallNumber, params), handler);
    }

    public void responseAddFriend(String userCallNumber, RequestParams params, CallbackHandler handler) {
        client.post(api("friend/add/response"), meAnd(userCallNumber, params), handler);
    }

    public void friendStatusChange(String userCallNumber, RequestParams params, CallbackHandler handler) {
        client.post(api("friend/status/change"), meAnd(userCallNumber, params), handler);
    }

    public void changeFriendAlarmStatus(String userCallNumber, RequestParams params, CallbackHandler handler) {
        client.post(api("friend/alarm/change"), meAnd(userCallNumber, params), handler);
    }

    public void likeItUser(String userCallNumber, CallbackHandler handler) {
        client.post(api("user/likeit"), meAnd(userCallNumber, null), handler);
    }

    // The picture (may be null) goes as the multipart part "picture".
    public void reportUser(String userCallNumber, RequestParams params, CallbackHandler handler, InputStream picture) {
        params = meAnd(userCallNumber, params);
        // An InputStream value makes the library send the whole form as multipart, with the file
        // name and JPEG type given here.
        if (picture != null) params.put("picture", picture, "report.jpg", "image/jpeg");
        client.post(api("user/report"), params, handler);
    }

    // Answered in the shape of Google Translate v2: data.translations[0].translatedText.
    public void translateMessage(String text, String targetLanguageCode, String sourceLanguageCode, CallbackHandler handler) {
        // The vararg constructor takes key, value pairs in order, so the four pairs here become
        // four form fields.
        client.post(api("translate"), new RequestParams("q", text, "target", targetLanguageCode, "source", sourceLanguageCode, "format", "text"), handler);
    }

    // --- notices and items

    public void checkNotice(boolean popup, CallbackHandler handler) {
        // The boolean is turned into its string form in the query, popup=true or popup=false.
        client.get(api("notice/check"), new RequestParams("popup", popup), handler);
    }

    public void getNotice(boolean popup, CallbackHandler handler) {
        client.get(api("notice"), new RequestParams("popup", popup), handler);
    }

    public void getItemActiveList(String itemGroupCode, CallbackHandler handler) {
        client.get(api("item/active/list"), new RequestParams("itemGroupCode", itemGroupCode), handler);
    }

    // The file name comes back in the Content-Disposition header.
    public void downloadOriginalItemFile(String itemType, String itemId, CallbackHandler handler) {
        // Both values go in the query string as itemType and itemId.
        client.get(api("item/file/original"), new RequestParams("itemType", itemType, "itemId", itemId), handler);
    }
}
