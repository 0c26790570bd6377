/*
 * Each call reads the JVM default Locale anew, so a later Locale.setDefault changes what both
 * methods return.
 */
package jp.co.evbelio.android.plushome.lib.v3.util;

import java.util.Locale;

/**
 * 端末の既定のロケールから国や言語のコードを取得します.
 */
public final class Localizer {

    /**
     * インスタンス生成不可能.
     */
    private Localizer() {
    }

    /**
     * 国コードを取得します（例：JP）.
     *
     * @return 国コード
     */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * 国付きの言語コードを取得します（例：ja_JP）.
     *
     * @return 言語コード（国付き）
     */
    public static String getLanguageCodeWithCountry() {
        final Locale Default = Locale.getDefault();
        // One Locale read feeds both parts, so Locale.JAPAN gives "ja_JP". An empty country leaves
        // a trailing underscore.
        return Default.getLanguage() + "_" + Default.getCountry();
    }
}
