// Stand-in for the BASE64Decoder class (outside code, not served): decodes base64 text with android.util.Base64.
package Decoder;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BASE64Decoder {

    public byte[] decodeBuffer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return decodeBuffer(new String(out.toByteArray(), "US-ASCII"));
    }

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            // DEFAULT skips line breaks and other whitespace, as the old decoder did
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad base64 data: " + e.getMessage());
        }
    }
}
