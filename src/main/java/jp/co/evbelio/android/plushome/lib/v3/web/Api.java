/*
 * Wraps one lazily created OkHttp client, configured with a size-limited disk cache and fixed
 * timeouts, and builds the URLs and query strings used for web API calls. get and post build a
 * Request and then either report a failure at once, when the INTERNET permission was denied at
 * construction, or enqueue the call. The nested Callback reads the whole body as a string,
 * optionally switches to the main thread, and hands the text to JsonCallback, which parses it with
 * org.json or Gson, or to XmlCallback, which wraps it in a pull parser. The client and the
 * permission flag are fixed when the singleton is first created.
 */
package jp.co.evbelio.android.plushome.lib.v3.web;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.evbelio.android.plushome.lib.v3.util.Localizer;
import jp.co.evbelio.android.plushome.lib.v3.util.Log;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * WEBAPIを実行する場合に利用します.
 */
@SuppressWarnings("unused")
public final class Api {

    /**
     * ログ出力時のタグ.
     */
    public static final String TAG = Api.class.getName();

    /**
     * ディスクキャッシュの最小サイズ（5MB）.
     */
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;

    /**
     * ディスクキャッシュの最大サイズ（50MB）.
     */
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * ディスクキャッシュの名前.
     */
    private static final String DISK_CACHE_NAME = "okHttpDiskCache";

    /**
     * クエリパラメーター：国.
     */
    private static final String QUERY_COUNTRY = "country";

    /**
     * クエリパラメーター：言語コード.
     */
    private static final String QUERY_LANGUAGE = "language";

    /**
     * クエリパラメーター：サイズ.
     */
    private static final String QUERY_SIZE = "size";

    /**
     * クエリパラメーター：Android内部バージョン.
     */
    private static final String QUERY_ANDROID_VERSION_CODE = "androidVersionCode";

    /**
     * クエリパラメーター：アプリバージョン.
     */
    private static final String QUERY_APP_VERSION_CODE = "appVersionCode";

    /**
     * HTTPのプロトコル文字列.
     */
    public static final String HTTP_PROTOCOL = "http://";

    /**
     * HTTPSのプロトコル文字列.
     */
    public static final String HTTPS_PROTOCOL = "https://";

    /**
     * application/jsonタイプのMediaType.
     */
    private static final MediaType TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * インスタンス.
     */
    private static Api sInstance;

    /**
     * OkHttpClient.
     */
    private final OkHttpClient mClient;

    /**
     * 利用権限のフラグ.
     */
    private boolean mPermissionDenied;

    /**
     * Apiの取得.
     *
     * @param aContext Context
     * @return Api.
     */
    public static synchronized Api getInstance(final Context aContext) {
        // Synchronized lazy creation, so only the first caller's Context is used to pick the cache
        // directory and check the permission; contexts passed later are ignored.
        if (sInstance == null) {
            sInstance = new Api(aContext);
        }
        return sInstance;
    }

    /**
     * コンストラクタ.
     *
     * @param aContext Context
     */
    private Api(final Context aContext) {

        // キャッシュ設定
        final File CacheDirectory = new File(aContext.getCacheDir(), DISK_CACHE_NAME);
        // If creating the cache throws UnsupportedCharsetException, the error is logged and the
        // client is built without a disk cache.
        Cache DiskCache = null;
        try {
            // The size always lands between 5 MB and 50 MB; see calculateDiskCacheSize.
            final long DiskCacheSize = calculateDiskCacheSize(CacheDirectory);
            DiskCache = new Cache(CacheDirectory, DiskCacheSize);
        } catch (UnsupportedCharsetException exception) {
            Log.e(TAG, exception);
        }

        // API アクセス環境を設定
        final OkHttpClient.Builder ClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS);
        if (DiskCache != null) {
            ClientBuilder.cache(DiskCache);
        }
        mClient = ClientBuilder.build();

        // Checked only once, through the application context. Every later get and post relies on
        // this value.
        mPermissionDenied = aContext.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * OkHttpClient の取得.
     *
     * @return okHttpClient.
     */
    public OkHttpClient getClient() {
        // Returns null when the permission was denied, so callers must null-check before using the
        // client.
        return mPermissionDenied ? null : mClient;
    }

    /**
     * GET方式.
     *
     * @param aUrl      URL
     * @param aParams   パラメーター
     * @param aCallback コールバック
     */
    public void get(final String aUrl, final Map<String, Object> aParams, final Callback aCallback) {

        // URL組み立て
        final String Url = addParametersToUrl(aUrl, aParams);

        // The request is built before the permission check so the failure path can hand onFailure
        // a real Call object, which is never executed.
        final Request request = new Request.Builder()
                .url(Url)
                .get()
                .build();

        if (mPermissionDenied) {
            // On this path onFailure starts on the caller's own thread and then follows the
            // callback's UI-thread setting.
            aCallback.onFailure(mClient.newCall(request), new IOException("permission denied."));
        } else {
            final Call call = mClient.newCall(request);
            // enqueue runs the call asynchronously, and OkHttp invokes the callback from its
            // worker thread.
            call.enqueue(aCallback);
        }
    }

    /**
     * POST実行.
     *
     * @param aUrl      URL
     * @param aJson     POSTするJSONデータ
     * @param aCallback コールバック
     */
    public void post(final String aUrl, final JSONObject aJson, final Callback aCallback) {
        // Serializes the JSON object to text and sends it with the UTF-8 JSON media type through
        // the RequestBody overload.
        post(aUrl, RequestBody.create(aJson.toString(), TYPE_JSON), aCallback);
    }

    /**
     * POST実行.
     *
     * @param aUrl      URL
     * @param aBody     RequestBody
     * @param aCallback コールバック
     */
    public void post(final String aUrl, final RequestBody aBody, final Callback aCallback) {

        final Request request = new Request.Builder()
                .url(aUrl)
                .post(aBody)
                .build();

        if (mPermissionDenied) {
            aCallback.onFailure(mClient.newCall(request), new IOException("permission denied."));
        } else {
            final Call call = mClient.newCall(request);
            call.enqueue(aCallback);
        }
    }

    /**
     * URLを生成します.
     *
     * @param aHost   ホスト
     * @param aPath   パス
     * @param aSecure http/httpsフラグ
     * @return URL
     */
    public static String createUrl(final String aHost, final String aPath, final boolean aSecure) {

        // 対象となるURLの組み立て
        final StringBuilder Url = new StringBuilder();
        Url.append(aSecure ? HTTPS_PROTOCOL : HTTP_PROTOCOL);
        Url.append(aHost);
        Url.append(aPath);

        return Url.toString();
    }

    /**
     * 基本となるGETのクエリを生成します.<br>
     * - country        :   国コード.<br>
     * - language       :   言語コード（国付き）<br>
     * - size           :   適用サイズ.<br>
     * - androidVersionCode:   Build.VERSION.SDK_INT を利用する.<br>
     * - appVersionCode :   アプリのversionCode.<br>
     *
     * @param aContext Context
     * @param aSize    サイズ.
     * @return クエリの集合
     */
    public static Map<String, Object> createDefaultQuery(final Context aContext, final String aSize) {
        // A new map is built on each call; this matters because addParametersToUrl clears the map
        // it is given. The parameters appear in the URL in HashMap iteration order, not insertion
        // order.
        final Map<String, Object> Params = new HashMap<>();
        Params.put(QUERY_COUNTRY, Localizer.getCountryCode());
        Params.put(QUERY_LANGUAGE, Localizer.getLanguageCodeWithCountry());
        Params.put(QUERY_SIZE, aSize);
        Params.put(QUERY_ANDROID_VERSION_CODE, Build.VERSION.SDK_INT);
        Params.put(QUERY_APP_VERSION_CODE, getVersionCode(aContext));

        return Params;
    }

    /**
     * 問い合わせ用URLを取得します.<br>
     *
     * @param aBaseUrl 基点問い合わせURL.
     * @param aVersion アプリのバージョン.
     * @param aLoginMailAddress userIdとして付与する値.
     * @return URL
     */
    public static String createInquiryUrl(
            final String aBaseUrl,
            final String aVersion,
            final String aLoginMailAddress
    ) {
        // Prepare.
        final String MailAddress;
        // A null or empty address becomes an empty userId value. Every other value is URL-encoded,
        // except sdk, which is appended as a raw integer.
        if (TextUtils.isEmpty(aLoginMailAddress)) {
            MailAddress = "";
        }
        else {
            MailAddress = aLoginMailAddress;
        }

        // Return.
        return aBaseUrl
                + "?version="
                + encode(aVersion)
                + "&board="
                + encode(Build.BOARD)
                + "&brand="
                + encode(Build.BRAND)
                + "&os="
                + encode(Build.VERSION.RELEASE)
                + "&sdk="
                + Build.VERSION.SDK_INT
                + "&userId="
                + encode(MailAddress);
    }

    /**
     * versionCodeの取得.
     * 取得できない場合は0を返します.
     * @param aContext Context.
     * @return バージョンコード.
     */
    private static int getVersionCode(final Context aContext) {
        final PackageManager manager = aContext.getPackageManager();
        try {
            // Returns 0 when the package cannot be found.
            return manager.getPackageInfo(aContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * URLのエンコード.
     *
     * @param aValue 文字列
     * @return エンコードした文字列
     */
    public static String encode(final CharSequence aValue) {
        // Null or empty input gives "". Otherwise the text is form-encoded as UTF-8, so "a b&c"
        // becomes "a+b%26c".
        if (TextUtils.isEmpty(aValue)) {
            return "";
        }
        try {
            return URLEncoder.encode(aValue.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return aValue.toString();
        }
    }

    /**
     * URLのデコード.
     *
     * @param aValue 文字列
     * @return デコードした文字列
     */
    public static String decode(final CharSequence aValue) {
        if (TextUtils.isEmpty(aValue)) {
            return "";
        }
        try {
            // Reverses encode, turning "+" back into a space. A malformed percent sequence makes
            // URLDecoder throw IllegalArgumentException, which is not caught here.
            return URLDecoder.decode(aValue.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return aValue.toString();
        }
    }

    /**
     * ディスク　キャッシュのサイズを計算します.<br>
     * ストレージの総容量の1/50を、最小値と最大値の範囲に収めて返します.<br>
     *
     * @param aDirectory ストレージディレクトリ
     * @return ディスク　キャッシュのサイズをバイト単位で返す整数
     */
    private static long calculateDiskCacheSize(final File aDirectory) {
        // Uses total blocks times block size (the whole volume), not free space, divided by 50 and
        // then clamped. For example, 64 GB gives about 1.28 GB, clamped to 50 MB, and 200 MB gives
        // 4 MB, raised to 5 MB. If StatFs throws IllegalArgumentException for the path, the 5 MB
        // starting value is kept.
        long size = MIN_DISK_CACHE_SIZE;
        try {
            final StatFs statFs = new StatFs(aDirectory.getAbsolutePath());
            final long available = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            size = available / 50;
        } catch (final IllegalArgumentException ignored) {
        }
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    /**
     * URLに引数を追加します.
     * 追加後、引数のMapはクリアされます.
     *
     * @param aUrl    URL
     * @param aParams Api引数
     * @return 引数を追加したURL
     */
    private String addParametersToUrl(final String aUrl, final Map<String, Object> aParams) {

        // A null or empty map returns the URL unchanged and leaves the map untouched.
        if (aParams == null || aParams.size() == 0) {
            return aUrl;
        }

        // URLを組み立て
        final StringBuilder Url = new StringBuilder(aUrl);
        // Appends "&" when the URL already has a query string and "?" otherwise.
        if (aUrl.contains("?")) {
            Url.append("&");
        } else {
            Url.append("?");
        }

        for (final Map.Entry<String, Object> entry : aParams.entrySet()) {
            final Object value = entry.getValue();
            // Each list element becomes its own pair, with "[]=" appended unencoded after the
            // encoded key. For example, key "ids" with [1, 2] gives "ids[]=1&ids[]=2&". A null
            // element gives an empty value, "ids[]=".
            if (value instanceof List) { //リスト型の場合 index[]=value&index[]=value・・・の形式で生成
                for (final Object listValue : (List<?>) value) {
                    Url.append(encode(entry.getKey()));
                    Url.append("[]=");
                    if (listValue == null) {
                        Url.append(encode(null));
                    } else {
                        Url.append(encode(listValue.toString()));
                    }
                    Url.append("&");
                }
            } else { //基本型の場合 index=value
                // A scalar value becomes "key=value&" through its toString(); a null value gives
                // "key=".
                Url.append(encode(entry.getKey()));
                Url.append("=");
                if (value == null) {
                    Url.append(encode(null));
                } else {
                    Url.append(encode(value.toString()));
                }
                Url.append("&");
            }
        }
        // Clears the caller's map, so a map cannot be reused across requests; an unmodifiable map
        // throws UnsupportedOperationException here.
        aParams.clear();
        // Drops the final character, which is the trailing "&". If the only entry is an empty
        // list, the character dropped is the "?" or "&" added earlier, so "u" with {ids: []}
        // yields "u".
        return Url.substring(0, Url.length() - 1);
    }

    /**
     * API実行時のコールバック.
     *
     * @param <T> 参照先クラス
     */
    public static abstract class JsonCallback<T> extends Callback {

        /**
         * ジェネリクスのクラス.
         */
        private TypeToken<T> mToken;

        /**
         * コンストラクタ.
         *
         * @param aToken ジェネリクスのクラス
         */
        public JsonCallback(final TypeToken<T> aToken) {
            // This constructor keeps the default of delivering results on the main thread.
            super();
            mToken = aToken;
        }

        /**
         * コンストラクタ.
         *
         * @param aToken       ジェネリクスのクラス
         * @param aUseUiThread UIスレッドを使うかのフラグ
         */
        public JsonCallback(final TypeToken<T> aToken, final boolean aUseUiThread) {
            super(aUseUiThread);
            mToken = aToken;
        }

        @Override
        public void onCompleted(final Call aCall, final String aData) throws IOException {

            try {
                // The token's raw type picks the parser: JSONObject and JSONArray are built
                // directly with org.json, and any other type goes through Gson using the token's
                // full generic type. A parse error from either library becomes an IOException
                // passed to onFailure, so the subclass gets onFailed instead of onCompleted.
                if (mToken.getRawType().equals(JSONObject.class)) {
                    //noinspection unchecked
                    onCompleted((T) new JSONObject(aData));
                } else if (mToken.getRawType().equals(JSONArray.class)) {
                    //noinspection unchecked
                    onCompleted((T) new JSONArray(aData));
                } else {

                    // A new Gson instance is created for each response. For an empty body Gson
                    // returns null, which is then passed on to onCompleted.
                    final Gson gson = new GsonBuilder().create();
                    final T Result = gson.fromJson(aData, mToken.getType());

                    onCompleted(Result);
                }
            } catch (final JsonSyntaxException e) {
                onFailure(aCall, new IOException(e));
            } catch (final JSONException e) {
                onFailure(aCall, new IOException(e));
            }
        }

        /**
         * Api取得完了時の処理.
         *
         * @param aData 取得したデータ
         */
        protected abstract void onCompleted(T aData);
    }

    /**
     * API実行時のコールバック.
     */
    public static abstract class XmlCallback extends Callback {

        /**
         * The parser is handed over before any events are read, so the subclass pulls the events
         * itself. Only an XmlPullParserException raised while setting the input is turned into a
         * failure here.
         */
        @Override
        protected void onCompleted(final Call aCall, final String aData) throws IOException {

            final XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(aData));
                onCompleted(parser);
            } catch (final XmlPullParserException e) {
                onFailure(aCall, new IOException(e));
            }
        }

        /**
         * Api取得完了時の処理.
         *
         * @param aData 取得したデータ
         */
        protected abstract void onCompleted(XmlPullParser aData);
    }

    /**
     * API実行時のコールバック.
     */
    private static abstract class Callback implements okhttp3.Callback {

        /**
         * UIスレッドを利用するかのフラグ.
         */
        private boolean mUiThread = true;

        /**
         * コンストラクタ.
         */
        private Callback() {
            // Leaves the UI-thread flag at its default of true.
            super();
        }

        /**
         * コンストラクタ.
         *
         * @param aUseUiThread UIスレッドを使うかのフラグ
         */
        private Callback(final boolean aUseUiThread) {
            super();
            // When false, both onCompleted and onFailed run on whichever thread invokes the OkHttp
            // callback.
            mUiThread = aUseUiThread;
        }

        @Override
        public void onFailure(final Call aCall, final IOException aException) {

            // With the flag off, onFailed runs immediately on the current thread; otherwise it is
            // posted to the main looper.
            if (!mUiThread) {
                onFailed(aCall, aException);
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFailed(aCall, aException);
                }
            });
        }

        @Override
        public void onResponse(final Call aCall, final Response aResponse) throws IOException {

            // Check response.
            if (!aResponse.isSuccessful()) {
                // Any non-2xx status counts as a failure, reported with an IOException that has no
                // message.
                onFailure(aCall, new IOException());
                return;
            }

            // Get data.
            final ResponseBody ResponseData = aResponse.body();
            if (ResponseData == null) {
                // A missing body is reported the same way as a failed status.
                onFailure(aCall, new IOException());
                return;
            }

            final String responseString;
            try {
                // string() reads the whole body into memory on the network thread, so the main
                // thread never performs network I/O. A read error becomes a failure.
                responseString = ResponseData.string();
            } catch (IOException exception) {
                onFailure(aCall, exception);
                return;
            }

            if (!mUiThread) {
                try {
                    // An IOException thrown by the subclass's parsing is routed back into
                    // onFailure.
                    onCompleted(aCall, responseString);
                } catch (IOException exception) {
                    onFailure(aCall, exception);
                }
                return;
            }

            // UIスレッドで処理を実行
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An IOException thrown on the main thread goes to onFailure, which posts
                    // onFailed again, so it runs in a later main-loop message.
                    try {
                        onCompleted(aCall, responseString);
                    } catch (IOException exception) {
                        onFailure(aCall, exception);
                    }
                }
            });
        }

        /**
         * UIスレッドで処理を実行.
         *
         * @param aRunnable 実行するオブジェクト
         */
        private void runOnUiThread(final Runnable aRunnable) {
            // A Handler on the main looper is created for each post, and runnables posted this way
            // run in the order they were posted.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(aRunnable);
        }

        /**
         * Api取得完了時の処理.
         *
         * @param aData 取得したデータ
         */
        protected abstract void onCompleted(Call aCall, String aData) throws IOException;

        /**
         * Api取得失敗時の処理.
         *
         * @param aException 例外のクラス
         */
        protected abstract void onFailed(Call aCall, IOException aException);
    }
}
