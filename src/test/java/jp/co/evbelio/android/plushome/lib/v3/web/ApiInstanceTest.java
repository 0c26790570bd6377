/*
 * Checks the process-wide Api instance and the OkHttpClient it holds. INTERNET is granted and the
 * cache directory's file system is given a known size before the first Api.getInstance call, so
 * the client built then sees both. The test then checks that a second call returns the same
 * object, and checks the cache location, cache size and timeouts.
 */
package jp.co.evbelio.android.plushome.lib.v3.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * {@link Api#getInstance} のテスト. Api はプロセスに1つのため、このクラスだけで生成します.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiInstanceTest {

    /**
     * ストレージのブロック数（400MB、1/50 は 8MB）.
     */
    private static final int BLOCK_COUNT = 100 * 1024;

    /**
     * A1：共有の OkHttpClient はキャッシュディレクトリ配下にストレージの 1/50 のディスクキャッシュを持ちます.
     */
    @Test
    public void getInstanceBuildsOneClientWithDiskCache() {
        final Application App = RuntimeEnvironment.getApplication();
        shadowOf(App).grantPermissions(Manifest.permission.INTERNET);
        // Total, free and available blocks are all set to BLOCK_COUNT for the cache directory, so
        // whichever count the sizing reads, it gets 102400 blocks.
        ShadowStatFs.registerStats(App.getCacheDir(), BLOCK_COUNT, BLOCK_COUNT, BLOCK_COUNT);

        final Api Instance = Api.getInstance(App);

        assertSame(Instance, Api.getInstance(App));
        final OkHttpClient Client = Instance.getClient();
        final Cache DiskCache = Client.cache();
        assertEquals(new File(App.getCacheDir(), "okHttpDiskCache"), DiskCache.directory());
        // The cast to long keeps the block product in long arithmetic before the division by 50.
        assertEquals((long) BLOCK_COUNT * ShadowStatFs.BLOCK_SIZE / 50, DiskCache.maxSize());
        // Timeouts are in milliseconds: 15 seconds to connect and 20 to read.
        assertEquals(15000, Client.connectTimeoutMillis());
        assertEquals(20000, Client.readTimeoutMillis());
    }
}
