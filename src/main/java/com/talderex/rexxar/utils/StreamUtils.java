package com.talderex.rexxar.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams whole. Text is UTF-8.
 */
public class StreamUtils {

    /**
     * Reads to the end and closes the stream.
     */
    public static String readString(InputStream inputStream) throws IOException {
        try {
            return new String(readBytes(inputStream), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads to the end; the caller closes the stream.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * A ByteArrayInputStream, so readers can reset it and read it again.
     */
    public static InputStream toStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
