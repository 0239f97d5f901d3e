/*
 * Sends requests to a web service under the app's base URL and hands the replies to
 * caller-supplied loopj handlers. Each method builds a URL from URL_WITH_AUTH,
 * Utility.getBaseUrlWithoutPrefix() and an endpoint path, then sends a GET or POST through a fresh
 * client from getClient(). Many methods wrap the caller's handler so that failures are recorded in
 * Crashlytics before being passed on. The notification-topic calls compare the server's
 * subscriptions with NotificationConfig and use Prefs timestamps to schedule unsubscribes. The
 * bookmark calls run as a chain: updateBookmarks uploads unsynced local bookmarks, loadBookmarks
 * fetches the server's list names, loadBookmarksLists fetches each list, and the merged result is
 * written through DbUtil, with the static counter itemsLoading shared across these steps.
 */
package com.callavia.android.services;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.config.NotificationConfig;
import com.callavia.android.config.model.NotificationTopic;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller shares the one itemsLoading counter and the same URL
 * prefix.
 */
public class APIService {
    /**
     * Every endpoint URL begins with this prefix and then the base URL without its scheme. The
     * endpoint paths have no leading slash, so the base string must end with one for the path to
     * join correctly. getArticle removes this exact prefix before logging.
     */
    private static final String URL_WITH_AUTH = "https://API_KEY:API_SECRET@";

    /**
     * The caller's params object is changed in place, so a params object reused for a later call
     * still carries the l and nsa entries added here.
     */
    public static void search(RequestParams params, JsonHttpResponseHandler responseHandler) {

        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";
        params.put("l", "25");
        params.put("nsa", "eedition");
        getClient().get(url, params, responseHandler);
    }
    public static void getArticle(String contentId, JsonHttpResponseHandler responseHandler) {
        // contentId goes into the query string unencoded, and app_content=true is sent on every
        // call. The handler receives the library's callbacks directly, with no Crashlytics
        // logging.
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get"+"?id=" + contentId+"&app_content=true";
        // log without the credentials
        Log.i("URL-->",url.replace(URL_WITH_AUTH, "https://"));
        // With params null, the query comes only from the URL string built above.
        getClient().get(url, null, responseHandler);
    }
    /**
     * The action is always register and the profile value is fixed. The token is appended
     * unencoded, so the caller must pass a token that is valid in a URL.
     */
    public static void registerADeviceToFirebase(String firebaseToken, JsonHttpResponseHandler responseHandler) {
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification"
                + "?action=" + "register" +
                "&token=" + firebaseToken+
                "&profile=" + "NOTIFICATION_PROFILE_ID";
        // The wrapper adds nothing to a success; on failure it records the throwable in
        // Crashlytics before forwarding it.
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            // Returning false keeps loopj in asynchronous mode, in which callbacks are posted
            // through a Handler on the looper of the thread that created this handler.
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }
    /**
     * action is sent as given. getSubscribedTopics passes "unsubscribe" here, so the server
     * receives subscribe or unsubscribe from the caller's string.
     */
    public static void subscribeUnSubscribeTopics(String action, String firebaseToken, String topic, JsonHttpResponseHandler responseHandler) {
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification"
                + "?action=" + action +
                "&token=" + firebaseToken+
                "&profile=" + "NOTIFICATION_PROFILE_ID"+
                "&topic=" + topic ;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The whole response body is logged at debug level before the caller is notified.
                Log.d("response",response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }
    /**
     * The timestamp parameter changes on every call, so no two requests for the topic list share a
     * URL.
     */
    public static void getSubscribedTopics(String action, String firebaseToken, JsonHttpResponseHandler responseHandler) {
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification"
                + "?action=" + action +
                "&token=" + firebaseToken+
                "&profile=" + "NOTIFICATION_PROFILE_ID"+
                "&timestamp=" + System.currentTimeMillis() ;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("topicsSubscribed",response.toString());
                try {
                    JSONArray subscribedTopicJsonArray= (JSONArray) response.get("topics");
                    // Gson turns the topics array into NotificationTopic objects through a
                    // TypeToken, because a generic List type cannot be passed as a plain class
                    // literal.
                    List<NotificationTopic> subscribedTopicList = new Gson().fromJson(subscribedTopicJsonArray.toString(), new TypeToken<List<NotificationTopic>>() {}.getType());
                    // These are the topics the app has configured. Each topic the server reports
                    // is matched against them by id, ignoring case.
                    List<NotificationTopic> allTopicList = NotificationConfig.INSTANCE.getNotificationTopics();
                    for (NotificationTopic subscribedTopic:subscribedTopicList){
                        // Every topic the server reports is recorded as subscribed, including
                        // unconfigured topics that are later unsubscribed below.
                        NotificationConfig.INSTANCE.addSubscribedTopic(subscribedTopic);
                        boolean isConfigured =false;
                        for (NotificationTopic topic:allTopicList){
                            if (subscribedTopic.getId().equalsIgnoreCase(topic.getId())){
                                isConfigured=true;
                                break;
                            }
                        }
                        if (isConfigured){
                            // Resetting the stored time to 0 cancels a pending unsubscribe timer,
                            // so a topic that is configured again starts a fresh one-day wait if
                            // it is ever dropped.
                            Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(),0L);
                        }else{
                            // topics no longer configured are unsubscribed once a day has passed since first seen
                            long existedTimeStamp=Prefs.getUnsubscribeTopicTime(subscribedTopic.getId());
                            if (existedTimeStamp>0){
                                // A topic first seen unconfigured at time T gets its unsubscribe
                                // request on the first topics response at or after T + one day.
                                if (System.currentTimeMillis() - existedTimeStamp >= DateUtils.DAY_IN_MILLIS) {
                                    // The timer is cleared before the request is sent. If a later
                                    // response still lists the topic, the else branch stores a new
                                    // time and the topic waits another full day. Example: first
                                    // seen at T, nothing happens at T+1h, the request goes out at
                                    // T+24h, and if the topic is still listed at T+25h a new wait
                                    // starts from T+25h.
                                    Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(),0L);
                                    // The request is fire-and-forget through an empty handler, and
                                    // it uses the token stored in Prefs rather than the
                                    // firebaseToken argument of this call.
                                    APIService.subscribeUnSubscribeTopics("unsubscribe",Prefs.getFirebaseToken(),subscribedTopic.getId(),new JsonHttpResponseHandler());
                                }
                            }else{
                                // The first sighting stores the current time, which starts the
                                // one-day countdown that the branch above checks.
                                Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(),System.currentTimeMillis());
                            }
                        }
                    }
                    // The caller hears back only after every topic is processed. If "topics" is
                    // absent, the JSONException goes to responseHandler's onFailure.
                    responseHandler.onSuccess(statusCode, headers, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The original response is passed along with the exception, so the caller can
                    // inspect what was received.
                    responseHandler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * When contentType is "recommended" in any case, it is replaced by the comma-joined sections
     * from Prefs and recommend=true is added. Example: sections [news, sports] build
     * "news,sports," and the trailing comma is cut to "news,sports". With no sections the string
     * stays empty and c[] is sent empty.
     */
    public static void getForYouItem(String contentType, int from, int to, JsonHttpResponseHandler responseHandler) {
        boolean isForYouTab = contentType.equalsIgnoreCase("recommended");
        if(isForYouTab){
            StringBuilder sections= new StringBuilder();

            for (String section:Prefs.getForYouSections()){
                sections.append(section).append(",");
            }

            contentType = sections.toString();
            if(contentType.endsWith(",")) {
                contentType = contentType.substring(0, contentType.length() - 1);
            }
        }
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams params = new RequestParams();
        params.put("c[]",contentType);
        // The value of to is sent as l and the value of from as o. The method passes them on
        // exactly as given.
        params.put("l",to);
        params.put("o",from);
        if(isForYouTab){
            params.put("recommend","true");
        }
        // Results are limited to these three asset types whatever the section.
        params.put("t","article,video,collection");
        getClient().get(url, params, responseHandler);
    }

    /**
     * Only the JSONArray success overload is overridden, so callers receive success only when the
     * body is a JSON array.
     */
    public static void getListPublications(JsonHttpResponseHandler responseHandler) {

        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() +"tncms/webservice/v1/eedition/list_publications/?app=true";
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response",response.toString());

                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getListEditions(String pub_id, JsonHttpResponseHandler responseHandler) {
        // The publication id is inserted into the query unencoded, so ampersands and spaces are
        // removed first. Example: "Abc Def&x" becomes "AbcDefx".
        pub_id=pub_id.replace("&","").replace(" ","");
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() +"tncms/webservice/v1/eedition/list_editions/?pub_id="+pub_id;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response",response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            // Both failure overloads are overridden, so error bodies parsed as an array and those
            // parsed as an object are both recorded and forwarded.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            // A failure with no body or a JSON object body arrives here.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * The stored auth token is sent as it is, and the caller's handler gets the raw callbacks with
     * no Crashlytics logging.
     */
    public static void setVideoMarker(String id, long seconds, JsonHttpResponseHandler responseHandler) {
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/set_marker/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("asset_id", id);
        params.put("seconds", seconds);
        getClient().post(url, params, responseHandler);
    }

    public static void getPageList(String id, JsonHttpResponseHandler responseHandler) {
        // The edition id is appended unencoded. getPageData and getPDFData build their ids into
        // the URL in the same way.
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_pages/?edition_id="+id;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getPageData(String id, JsonHttpResponseHandler responseHandler) {
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/get_page/?page_id=" + id;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getPDFData(String id, JsonHttpResponseHandler responseHandler) {
        // This path does not use the webservice/v1 prefix that the other endpoints share.
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/eedition/mergepdf/?uuid=" + id;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void addBookmark(final Bookmark bookmark, final JsonHttpResponseHandler handler) {
        // When logged out it returns without sending anything and without calling handler. A
        // counter waiting on that handler would therefore never move.
        if (!UserProfile.isLoggedIn()) {
            return;
        }

        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/add_asset/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        // The list name comes from the content type: "html" is used as is, and any other type gets
        // an s appended. For example, "video" becomes "videos" and "article" becomes "articles".
        // removeBookmark uses the same rule, so the two must stay in step.
        String listName = "html";
        if (!bookmark.contentType.equals("html")) {
            listName = bookmark.contentType + "s";
        }
        params.put("list", listName);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The local row is marked synced only after the server accepts it. A failed upload
                // leaves the row unsynced, so the next updateBookmarks tries it again.
                DbUtil.setBookmarkSynced(bookmark);
                Log.d("Bookmark Saved", bookmark.id);
                if (handler != null) {
                    handler.onSuccess(statusCode, headers, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                if (handler != null) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    /**
     * There is no callback parameter, so the caller is never told the outcome; success and failure
     * are only logged.
     */
    public static void removeBookmark(final Bookmark bookmark) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }

        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/remove_asset/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        String listName = "html";
        if (!bookmark.contentType.equals("html")) {
            listName = bookmark.contentType + "s";
        }
        params.put("list", listName);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    /**
     * One sync pass is counted at a time. updateBookmarks sets it to the number of pending
     * uploads, and loadBookmarks later sets it to the number of server lists.
     */
    private static int itemsLoading;

    /**
     * Pending uploads run before the download, so the server lists reflect local additions. Both
     * success and failure decrement the count, so a failed upload cannot stop the download.
     * Example: with 3 unsynced bookmarks the count goes 3, 2, 1, 0, and loadBookmarks runs once
     * when it reaches 0.
     */
    public static void updateBookmarks(final JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }

        List<Bookmark> bookmarks = DbUtil.getUnsyncedBookmarks();
        if (bookmarks.isEmpty()) {
            loadBookmarks(handler);
        } else {
            // The total is set before any request is sent, so the replies count down from the full
            // number.
            itemsLoading = bookmarks.size();
            for (final Bookmark bookmark : bookmarks) {
                addBookmark(bookmark, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        itemsLoading--;
                        if (itemsLoading == 0) {
                            loadBookmarks(handler);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        itemsLoading--;
                        if (itemsLoading == 0) {
                            loadBookmarks(handler);
                        }
                    }
                });
            }
        }
    }

    private static void loadBookmarks(final JsonHttpResponseHandler handler) {
        // The reply's results array is read as list names, and each name is then fetched through
        // loadBookmarksLists.
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_lists";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());
                try {
                    final JSONArray lists = response.getJSONArray("results");
                    // itemsLoading is shared with updateBookmarks. It is reused here only after
                    // the add phase has counted down to 0. It now counts the lists still loading,
                    // and the merge runs when the last list reports. If "results" is empty, no
                    // list loads and handler is told at once.
                    itemsLoading = lists.length();
                    if (itemsLoading == 0 && handler != null) {
                        handler.onSuccess(statusCode, headers, response);
                    }
                    // Bookmarks from all lists collect here. listFailed is a one-element array
                    // because a lambda can only capture effectively final variables, and the flag
                    // must change inside the callback.
                    final List<Bookmark> gotBookmarks = new ArrayList<>();
                    final boolean[] listFailed = {false};
                    for (int i = 0; i < itemsLoading; i++) {
                        loadBookmarksLists(lists.getString(i), listBookmarks -> {
                            itemsLoading--;
                            if (listBookmarks == null) {
                                listFailed[0] = true;
                            } else {
                                gotBookmarks.addAll(listBookmarks);
                            }
                            if (itemsLoading == 0) {
                                // A server bookmark not yet stored locally is inserted, and one
                                // already stored is updated. Example: lists html with 2 assets and
                                // videos with 1 give 3 entries, each saved or updated once.
                                for (Bookmark b : gotBookmarks) {
                                    if (!DbUtil.isBookmarked(b.id)) {
                                        DbUtil.saveBookmark(b, false);
                                    } else {
                                        DbUtil.updateBookmark(b);
                                    }
                                }
                                // Once every list has reported, the server's bookmarks are saved
                                // synced above, so a local bookmark still unsynced has not been
                                // uploaded yet and stays for the next sync. A synced one the server
                                // lacks is deleted locally, unless a list failed to load. The
                                // contains check relies on Bookmark's equals.
                                for (Bookmark b : DbUtil.getBookmarks()) {
                                    if (!b.synced) {
                                        continue;
                                    }
                                    if (!listFailed[0] && !gotBookmarks.contains(b)) {
                                        DbUtil.deleteBookmark(b, false);
                                    }
                                }
                                if (handler != null) {
                                    handler.onSuccess(statusCode, headers, response);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A missing or mistyped results field ends the pass here before any merge, so
                    // the local store is left unchanged.
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onFailure(statusCode, headers, e, response);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (handler != null) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    /**
     * Receives one list's parsed bookmarks. A null argument means the list failed to load or
     * parse.
     */
    private interface BookmarkReceiver {
        void onReceived(List<Bookmark> bookmarks);
    }

    /**
     * Fetches one server list and always answers through receiver, with null on failure.
     * When logged out it returns without calling receiver, so the caller's countdown never reaches
     * 0.
     */
    private static void loadBookmarksLists(String list, BookmarkReceiver receiver) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }

        String url = URL_WITH_AUTH +Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_assets";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", list);
        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());
                try {
                    final JSONArray assets = response.getJSONArray("results");
                    final List<Bookmark> gotBookmarks = new ArrayList<>();
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset = assets.getJSONObject(i);
                        Bookmark bookmark = new Bookmark();
                        bookmark.id = asset.getString("id");
                        bookmark.title = asset.getString("title");
                        bookmark.date = asset.getString("start_time");
                        bookmark.contentType = asset.getString("type");
                        // Marking server bookmarks as synced lets the deletion pass in
                        // loadBookmarks tell them apart from local bookmarks that have not been
                        // uploaded.
                        bookmark.synced = true;
                        // isNull is true both when the key is absent and when its value is JSON
                        // null, so in either case previewUrl and mediaUrl keep their defaults.
                        if (!asset.isNull("preview_url")) {
                            bookmark.previewUrl = asset.getString("preview_url");
                        }
                        if (!asset.isNull("media")) {
                            JSONObject media = asset.getJSONObject("media");
                            if (!media.isNull("url")) {
                                bookmark.mediaUrl = media.getString("url");
                            }
                        }
                        gotBookmarks.add(bookmark);
                    }
                    receiver.onReceived(gotBookmarks);
                } catch (Exception e) {
                    // Any parse error, such as a missing id, title, start_time or type, fails the
                    // whole list rather than keeping the assets parsed so far.
                    receiver.onReceived(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                // Delivering null keeps the shared countdown moving, so the merge still runs, but
                // it deletes no local bookmark.
                receiver.onReceived(null);
            }
        });
    }


    /**
     * Sends the user name as a POST field and passes the caller's handler straight to the client.
     */
    public static void getUPublicUserInfo(String userName, JsonHttpResponseHandler responseHandler){
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get_public_profile";
        RequestParams params = new RequestParams();
        params.put("user", userName);
        getClient().post(url, params, responseHandler);
    }

    /**
     * Uses the same search endpoint as getForYouItem, filtered by author with l fixed at 8.
     */
    public static void getAssetsForAuthor(String userName, JsonHttpResponseHandler responseHandler){
        String url = URL_WITH_AUTH + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams params = new RequestParams();
        params.put("a", userName);
        params.put("l", 8);
        getClient().get(url, params, responseHandler);
    }

    /**
     * A new client is created for every request, so no headers or settings carry over between
     * calls. The user agent expands to "BLOXNX/9.13 (com.example.newsapp); Android)".
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        client.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "9.13",
                "com.example.newsapp"));
        return client;
    }
}
