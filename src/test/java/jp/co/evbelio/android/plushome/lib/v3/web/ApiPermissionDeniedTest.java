/*
 * Sends one GET and one POST through Api without INTERNET granted. It then waits on both Recorder
 * latches, which open only through onCompleted or onFailed. Finally it checks that no client
 * exists and that both requests failed with the permission message.
 */
package jp.co.evbelio.android.plushome.lib.v3.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.reflect.TypeToken;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * INTERNET 権限のない {@link Api} のテスト. Api は権限を一度だけ読むため、別のプロセスで実行します.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiPermissionDeniedTest {

    /**
     * A1/A4：権限がなければクライアントは null で、GET と POST は送られず "permission denied." で失敗します.
     */
    @Test
    public void withoutInternetPermissionNothingIsSent() throws Exception {
        // Unlike the other Api tests, this one never calls grantPermissions, so INTERNET is seen
        // as missing.
        final Application App = RuntimeEnvironment.getApplication();
        final Api Instance = Api.getInstance(App);
        final ApiTest.Recorder<JSONObject> Get = new ApiTest.Recorder<>(TypeToken.get(JSONObject.class), true);
        final ApiTest.Recorder<JSONObject> Post = new ApiTest.Recorder<>(TypeToken.get(JSONObject.class), true);

        Instance.get("http://localhost/object", null, Get);
        Instance.post("http://localhost/object", RequestBody.create("a", MediaType.parse("text/plain")), Post);
        // Each await pumps the main looper, because these recorders ask for UI-thread delivery. A
        // latch that never opens fails the test.
        Get.await();
        Post.await();

        assertNull(Instance.getClient());
        assertEquals("permission denied.", Get.mException.getMessage());
        assertEquals("permission denied.", Post.mException.getMessage());
    }
}
