/*
 * Tests Api against a JDK HttpServer bound to a free loopback port, with INTERNET granted before
 * each test. The handler records the method, raw query, Content-Type and body of the last request
 * in mReceived, then answers from mBodies by path, so tests can check both what was sent and how
 * each reply is parsed. Most requests go through Recorder, a JsonCallback that stores the data or
 * exception plus the delivering thread. The static await pumps the Robolectric main looper so
 * UI-thread callbacks can run. The URL, encoding and default-query helpers are checked without the
 * server.
 */
package jp.co.evbelio.android.plushome.lib.v3.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * {@link Api} のテスト（INTERNET 権限あり）.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * アプリ.
     */
    private Application mApplication;

    /**
     * ローカルの HTTP サーバー.
     */
    private HttpServer mServer;

    /**
     * サーバーが受けた最後のリクエスト（メソッド、クエリ、Content-Type、本文）.
     */
    private volatile String[] mReceived;

    /**
     * パスごとの応答本文.
     */
    private final Map<String, String> mBodies = new HashMap<>();

    /**
     * INTERNET 権限を与え、サーバーを起動します.
     */
    @Before
    public void setUp() throws IOException {
        mApplication = RuntimeEnvironment.getApplication();
        shadowOf(mApplication).grantPermissions(Manifest.permission.INTERNET);
        // /broken and /dropped share the same truncated JSON, and /dropped differs only in the
        // length the handler declares. Paths not in the map, such as /missing, get a 404.
        mBodies.put("/object", "{\"name\":\"plus\"}");
        mBodies.put("/array", "[1,2]");
        mBodies.put("/broken", "{\"name\":");
        mBodies.put("/xml", "<items><item>a</item></items>");
        mBodies.put("/dropped", "{\"name\":");

        // Port 0 lets the OS pick a free port, and url() reads the bound port back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", aExchange -> {
            // The request is captured before the reply is sent, so by the time a callback fires
            // mReceived holds that request. volatile makes the write visible to the test thread.
            mReceived = new String[] {
                    aExchange.getRequestMethod(),
                    aExchange.getRequestURI().getRawQuery(),
                    aExchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
            };
            final String Path = aExchange.getRequestURI().getPath();
            final String Body = mBodies.get(Path);
            final byte[] Bytes = Body == null ? new byte[0] : Body.getBytes(StandardCharsets.UTF_8);
            // For /dropped the header promises 10 more bytes than are written: 8 bytes of body
            // declared as 18, so the client sees the connection end mid-body.
            final int Missing = "/dropped".equals(Path) ? 10 : 0;
            // A length of -1 tells HttpExchange there is no response body, which goes with the
            // 404.
            aExchange.sendResponseHeaders(Body == null ? 404 : 200, Body == null ? -1 : Bytes.length + Missing);
            aExchange.getResponseBody().write(Bytes);
            aExchange.close();
        });
        mServer.start();
    }

    /**
     * サーバーを停止します.
     */
    @After
    public void tearDown() {
        // stop(0) stops without waiting for open exchanges to finish.
        mServer.stop(0);
    }

    /**
     * A2/A4：GET はパラメーターを URL に付けてマップを空にし、JSONObject を UI スレッドで渡します.
     */
    @Test
    public void getAppendsParamsAndDeliversJsonObjectOnMainThread() throws Exception {
        final Map<String, Object> Params = new HashMap<>();
        Params.put("q", "a b&c");
        Params.put("ids", Arrays.asList(1, 2));
        final Recorder<JSONObject> Callback = new Recorder<>(TypeToken.get(JSONObject.class), true);

        // The URL already carries v=1, so the params must be joined after it with & rather than
        // starting a new ?.
        Api.getInstance(mApplication).get(url("/object?v=1"), Params, Callback);
        Callback.await();

        // get empties the caller's map, so that map no longer holds the params after the call.
        assertTrue(Params.isEmpty());
        assertEquals("GET", mReceived[0]);
        final String Query = mReceived[1];
        assertTrue(Query, Query.startsWith("v=1&"));
        // A space becomes + and & becomes %26, so the value a b&c stays one parameter.
        assertTrue(Query, Query.contains("q=a+b%26c"));
        // A List value is sent as one ids[] key per element, in list order. Checking the raw query
        // shows the brackets are not percent-encoded.
        assertTrue(Query, Query.contains("ids[]=1&ids[]=2"));
        assertEquals("plus", ((JSONObject) Callback.mData).getString("name"));
        // With useUiThread true the callback runs on the main looper's thread, which only advances
        // because await idles it.
        assertSame(Looper.getMainLooper().getThread(), Callback.mThread);
    }

    /**
     * A4：TypeToken に従い JSONArray と Gson の解析結果を、指定により OkHttp のスレッドで渡します.
     */
    @Test
    public void jsonCallbackParsesByTokenOnOkHttpThread() throws Exception {
        final Recorder<JSONArray> ArrayCallback = new Recorder<>(TypeToken.get(JSONArray.class), false);
        final Recorder<List<Integer>> GsonCallback = new Recorder<>(new TypeToken<List<Integer>>() { }, false);

        // null and an empty map are both accepted as params.
        Api.getInstance(mApplication).get(url("/array"), null, ArrayCallback);
        Api.getInstance(mApplication).get(url("/array"), new HashMap<>(), GsonCallback);
        ArrayCallback.await();
        GsonCallback.await();

        // /array returns [1,2], so index 1 of the JSONArray is 2, and Gson yields the list [1, 2].
        assertEquals(2, ((JSONArray) ArrayCallback.mData).getInt(1));
        assertEquals(Arrays.asList(1, 2), GsonCallback.mData);
        // With useUiThread false, delivery stays off the main thread.
        assertNotEquals(Looper.getMainLooper().getThread(), ArrayCallback.mThread);
        assertNotEquals(Looper.getMainLooper().getThread(), GsonCallback.mThread);
    }

    /**
     * A4：2xx 以外の応答、本文の途中で切れた接続、壊れた JSON は onFailed に渡ります.
     */
    @Test
    public void errorStatusAndMalformedJsonEndInOnFailed() throws Exception {
        final Recorder<JSONObject> Missing = new Recorder<>(TypeToken.get(JSONObject.class), true);
        final Recorder<JSONObject> Dropped = new Recorder<>(TypeToken.get(JSONObject.class), true);
        final Recorder<JSONObject> JsonBroken = new Recorder<>(TypeToken.get(JSONObject.class), true);
        final Recorder<Map<String, String>> GsonBroken = new Recorder<>(new TypeToken<Map<String, String>>() { }, false);

        // Four failure kinds are in flight together: a 404, a body cut short, JSON that org.json
        // cannot parse, and the same text for Gson.
        Api.getInstance(mApplication).get(url("/missing"), null, Missing);
        Api.getInstance(mApplication).get(url("/dropped"), null, Dropped);
        Api.getInstance(mApplication).get(url("/broken"), null, JsonBroken);
        Api.getInstance(mApplication).get(url("/broken"), null, GsonBroken);
        Missing.await();
        Dropped.await();
        JsonBroken.await();
        GsonBroken.await();

        // Each failure reaches onFailed, and no data is delivered.
        assertTrue(Missing.mException != null && Missing.mData == null);
        assertTrue(Dropped.mException != null && Dropped.mData == null);
        // Parse errors arrive wrapped in the IOException passed to onFailed, with the parser's own
        // exception as the cause.
        assertTrue(JsonBroken.mException.getCause() instanceof org.json.JSONException);
        assertTrue(GsonBroken.mException.getCause() instanceof com.google.gson.JsonSyntaxException);
    }

    /**
     * A3：JSONObject の POST は application/json; charset=utf-8 で送られます.
     */
    @Test
    public void postSendsJson() throws Exception {
        final Recorder<JSONObject> Callback = new Recorder<>(TypeToken.get(JSONObject.class), true);

        // Posting a JSONObject, rather than a RequestBody, produces the JSON content type checked
        // below. The reply from /object is parsed as it is for GET.
        Api.getInstance(mApplication).post(url("/object"), new JSONObject().put("id", 7), Callback);
        Callback.await();

        assertEquals("POST", mReceived[0]);
        assertEquals("application/json; charset=utf-8", mReceived[2]);
        assertEquals("{\"id\":7}", mReceived[3]);
        assertEquals("plus", ((JSONObject) Callback.mData).getString("name"));
    }

    /**
     * A5：XmlCallback は応答を読むパーサーを渡します.
     */
    @Test
    public void xmlCallbackReadsElements() throws Exception {
        final CountDownLatch Done = new CountDownLatch(1);
        final StringBuilder Read = new StringBuilder();

        // XmlCallback receives a parser over the response. This callback walks it to END_DOCUMENT,
        // writing each start tag name plus / and each text node.
        Api.getInstance(mApplication).get(url("/xml"), null, new Api.XmlCallback() {
            @Override
            protected void onCompleted(final XmlPullParser aData) {
                try {
                    // next() is called before the first check, so the parser's starting event is
                    // skipped. For <items><item>a</item></items> this gives items/item/a.
                    while (aData.next() != XmlPullParser.END_DOCUMENT) {
                        if (aData.getEventType() == XmlPullParser.START_TAG) {
                            Read.append(aData.getName()).append('/');
                        } else if (aData.getEventType() == XmlPullParser.TEXT) {
                            Read.append(aData.getText());
                        }
                    }
                } catch (final Exception e) {
                    // A parse error is appended to Read, so the final equality shows it, and the
                    // latch still opens below.
                    Read.append(e);
                }
                Done.countDown();
            }

            @Override
            protected void onFailed(final Call aCall, final IOException aException) {
                // A failure also opens the latch so await ends. Read stays empty and the assertion
                // then fails.
                Done.countDown();
            }
        });
        await(Done);

        assertEquals("items/item/a", Read.toString());
    }

    /**
     * A6：URL、問い合わせ URL の組み立てとエンコード、デコード.
     */
    @Test
    public void buildsUrlsAndEncodes() {
        assertEquals("https://example.com/api", Api.createUrl("example.com", "/api", true));
        assertEquals("http://example.com/api", Api.createUrl("example.com", "/api", false));

        final String Inquiry = Api.createInquiryUrl("https://example.com/inquiry", "1.2 b", "a+b@example.com");
        assertEquals("https://example.com/inquiry?version=1.2+b&board=" + Api.encode(Build.BOARD)
                + "&brand=" + Api.encode(Build.BRAND) + "&os=" + Api.encode(Build.VERSION.RELEASE)
                + "&sdk=" + Build.VERSION.SDK_INT + "&userId=a%2Bb%40example.com", Inquiry);
        // An empty user id still keeps the key, so the URL ends with &userId=.
        assertTrue(Api.createInquiryUrl("https://example.com/inquiry", "1", "").endsWith("&userId="));

        // encode(null) yields an empty string rather than throwing, and a round trip keeps
        // non-ASCII text and spaces.
        assertEquals("", Api.encode(null));
        assertEquals("", Api.decode(""));
        assertEquals("あ b", Api.decode(Api.encode("あ b")));
    }

    /**
     * A6：基本クエリは既定のロケール、SDK_INT、アプリの versionCode（不明なアプリは0）を持ちます.
     */
    @Test
    public void createDefaultQueryUsesLocaleAndVersions() {
        // Setting the JVM default to Locale.JAPAN fixes the expected country JP and language
        // ja_JP.
        Locale.setDefault(Locale.JAPAN);
        final PackageInfo Info = new PackageInfo();
        Info.packageName = mApplication.getPackageName();
        Info.versionCode = 42;
        // Installing a PackageInfo with versionCode 42 under this app's own package gives the
        // query a known version.
        shadowOf(mApplication.getPackageManager()).installPackage(Info);

        final Map<String, Object> Query = Api.createDefaultQuery(mApplication, "large");

        assertEquals("JP", Query.get("country"));
        assertEquals("ja_JP", Query.get("language"));
        assertEquals("large", Query.get("size"));
        assertEquals(Build.VERSION.SDK_INT, Query.get("androidVersionCode"));
        assertEquals(42, Query.get("appVersionCode"));
        // A wrapper that reports a package the PackageManager does not know makes the version
        // lookup fail, so the query holds 0 instead.
        assertEquals(0, Api.createDefaultQuery(new ContextWrapper(mApplication) {
            @Override
            public String getPackageName() {
                return "jp.co.evbelio.android.unknown";
            }
        }, "large").get("appVersionCode"));
    }

    /**
     * ローカルサーバーの URL.
     *
     * @param aPath パス
     * @return URL
     */
    private String url(final String aPath) {
        // Uses the port the server actually bound, since it was created with port 0.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + aPath;
    }

    /**
     * メインルーパーを回しながら完了を待ちます.
     *
     * @param aDone 完了のラッチ
     */
    static void await(final CountDownLatch aDone) throws InterruptedException {
        // Runs up to 1000 rounds of idling the main looper and then waiting 10 ms, about ten
        // seconds in all. Each idle runs callbacks posted to the main thread, which would
        // otherwise never run here.
        for (int i = 0; i < 1000 && aDone.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            aDone.await(10, TimeUnit.MILLISECONDS);
        }
        // Fails the test if the latch has not reached 0 by the last round.
        assertEquals(0, aDone.getCount());
    }

    /**
     * 結果とそのスレッドを記録するコールバック.
     *
     * @param <T> 参照先クラス
     */
    static final class Recorder<T> extends Api.JsonCallback<T> {

        /**
         * 完了のラッチ.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);

        /**
         * 受け取ったデータ.
         */
        volatile Object mData;

        /**
         * 受け取った例外.
         */
        volatile IOException mException;

        /**
         * 受け取ったスレッド.
         */
        volatile Thread mThread;

        /**
         * コンストラクタ.
         *
         * @param aToken       ジェネリクスのクラス
         * @param aUseUiThread UIスレッドを使うかのフラグ
         */
        Recorder(final TypeToken<T> aToken, final boolean aUseUiThread) {
            // useUiThread chooses whether onCompleted and onFailed run on the main thread or on
            // OkHttp's thread.
            super(aToken, aUseUiThread);
        }

        @Override
        protected void onCompleted(final T aData) {
            // Data and thread are stored before countDown, so the waiting thread sees both once
            // the latch opens.
            mData = aData;
            mThread = Thread.currentThread();
            mDone.countDown();
        }

        @Override
        protected void onFailed(final Call aCall, final IOException aException) {
            // On failure mData stays null, which the error test checks.
            mException = aException;
            mThread = Thread.currentThread();
            mDone.countDown();
        }

        /**
         * 完了を待ちます.
         */
        void await() throws InterruptedException {
            // Delegates to the static await so main-looper callbacks can run while waiting.
            ApiTest.await(mDone);
        }
    }
}
