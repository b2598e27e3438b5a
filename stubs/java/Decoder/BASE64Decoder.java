/*
 * Small replacement for Decoder.BASE64Decoder (a Base64 decoder library, not served by any registry
 * here), written from its caller (ConnectionActivity.decryptBASE64), over java.util.Base64's MIME
 * decoder, which skips line breaks and other characters outside the Base64 alphabet.
 */
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public BASE64Decoder() {
    }

    /**
     * Decodes Base64 text to its bytes; badly formed input (for example wrong padding) is reported
     * as the IOException the caller catches.
     */
    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
