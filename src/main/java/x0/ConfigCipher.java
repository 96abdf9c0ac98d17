/*
 * Turns config.ini's stored text back into plain text by Base64 decoding, after trimming
 * surrounding whitespace, and reads the bytes as UTF-8.
 */
package x0;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * config.ini's encoded form: Base64 of the plain text.
 */
public class ConfigCipher {

    /**
     * @return the plain text, or null when the text is not Base64
     */
    public static String decrypt(String text) {
        try {
            return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
