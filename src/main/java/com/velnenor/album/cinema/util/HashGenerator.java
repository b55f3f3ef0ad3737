/*
 * Computes a lowercase hex digest with a chosen MessageDigest algorithm of a content URI's stream
 * or of a byte array. Both public methods feed a stream into one private method that resets the
 * shared digest and string builder, reads the whole stream through a DigestInputStream, and
 * hex-encodes the result. Because the digest, buffer and builder live on the instance, calls on
 * one instance must not overlap.
 */
package com.velnenor.album.cinema.util;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashGenerator {
    public final static String MD5 = "md5";
    public final static String SHA256 = "sha256";
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private final MessageDigest mMd;
    private final byte[] mBuffer;
    private final StringBuilder mBuilder;

    public HashGenerator(String algorithm) {
        try {
            mMd = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name turns into an unchecked IllegalArgumentException when the
            // instance is built.
            throw new IllegalArgumentException(e);
        }
        mBuffer = new byte[1024];
        mBuilder = new StringBuilder();
    }

    public String generateHash(Context context, Uri uri) throws IOException {
        try(InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            return generateHash(inputStream, -1);
        } catch (IOException e) {
            throw new IOException("Could'nt generate the hash string.", e);
        }
    }

    public String generateHash(byte[] bytes) throws IOException {
        return generateHash(new ByteArrayInputStream(bytes), -1);
    }

    private String generateHash(InputStream inputStream, int length) throws IOException {
        mMd.reset();
        mBuilder.setLength(0);

        try (DigestInputStream digestInputStream = new DigestInputStream(inputStream, mMd)) {
            int bytesRead = 0;
            long totalBytesRead = 0;

            // A negative length, which both public callers pass, reads until end of stream; a
            // positive length stops once at least that many bytes are read.
            while (bytesRead != -1 && (length < 0 || length > totalBytesRead)) {
                bytesRead = digestInputStream.read(mBuffer);
                totalBytesRead += bytesRead;
            }

            byte[] digest = mMd.digest();
            for (byte b : digest) {
                // Each byte becomes two hex characters, high nibble first. For (byte) 0xA3, which
                // is -93, -93 & 0xf0 is 160, and shifted right by 4 that gives 10, so 'a', then 3
                // gives '3'.
                mBuilder.append(HEX_DIGITS[(b & 0xf0) >> 4]).append(HEX_DIGITS[b & 0x0f]);
            }
            return mBuilder.toString();
        } catch (IOException e) {
            throw new IOException("Could'nt generate the hash string.", e);
        }
    }
}
