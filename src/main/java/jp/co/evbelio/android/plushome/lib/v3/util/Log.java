package jp.co.evbelio.android.plushome.lib.v3.util;

/**
 * {@link android.util.Log} を経由してログを出力します.
 */
public final class Log {

    /**
     * インスタンス生成不可能.
     */
    private Log() {
    }

    /**
     * 呼び出し元のメソッド名をデバッグレベルで出力します.
     *
     * @param aTag タグ
     */
    public static void d(final String aTag) {
        // Index 0 of a fresh stack trace is this method, so index 1 is the method that called d.
        final StackTraceElement Caller = new Throwable().getStackTrace()[1];
        android.util.Log.d(aTag, Caller.getMethodName());
    }

    /**
     * 例外をエラーレベルで出力します.
     *
     * @param aTag       タグ
     * @param aThrowable 例外
     */
    public static void e(final String aTag, final Throwable aThrowable) {
        // The message may be null when the throwable has none.
        android.util.Log.e(aTag, aThrowable.getMessage(), aThrowable);
    }
}
