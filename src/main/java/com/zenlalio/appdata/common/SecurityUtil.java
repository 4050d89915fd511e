/*
 * Converts strings to and from Base64 over their UTF-8 bytes, with NO_WRAP so the encoded text is
 * a single line with no line breaks.
 */
package com.zenlalio.appdata.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 over the UTF-8 bytes of a string, as the upload format and the stored device id use it.
 */
public class SecurityUtil {

    public static String encodeBase64(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Returns null for text that is not Base64.
     */
    public static String decodeBase64(String str) {
        try {
            // Base64.decode throws IllegalArgumentException on bad input; it is caught below.
            return new String(Base64.decode(str, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            LogUtil.e("SecurityUtil", "Illegal Base64 text.", e);
            return null;
        }
    }
}
