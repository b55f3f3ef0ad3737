/*
 * Reads a small file behind a content Uri into memory, picks candidate charsets for it with ICU's
 * CharsetDetector or a locale-keyed fallback list, and writes the text back out as UTF-8 under the
 * app's external cache directory. decodeToUTF8 checks its arguments and the size limit, then
 * builds the output path and returns an existing output file without decoding again. Otherwise
 * tryDecodeToUTF8 reads the bytes and asks getCharsets for candidates. It tries each supported
 * candidate in order, after skipping a matching byte order mark, and passes the first error-free
 * result to writeDecodedFile.
 */
package com.sonyericsson.album.video.common;

import android.content.Context;
import android.net.Uri;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.velnenor.cinemapro.common.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Decodes file to UTF-8.
 */
public class FileDecoder {
    /**
     * Size limit of 512 KiB (524288 bytes), because the whole file is held in a single byte array.
     */
    private static final int MAX_FILE_SIZE = (1024 * 512);

    private FileDecoder() {
    }

    /**
     * Decodes file to UTF-8.
     *
     * @param context The application Context.
     * @param sourceUri The path of original file.
     * @param destinationDir The destination directory path for decoded file.
     * @return The decoded file path if success, otherwise return null.
     */
    public static String decodeToUTF8(Context context, Uri sourceUri, String destinationDir) {
        // Null arguments throw, while every other failure in this method returns null.
        if (context == null || sourceUri == null || destinationDir == null) {
            throw new IllegalArgumentException(
                    "context, srcPath and destDir cannnot be null");
        }
        String name = FileUtils.getName(context, sourceUri);
        if (name == null) {
            Logger.d("Original file is not exists.");
            return null;
        }
        long length = FileUtils.getLength(context, sourceUri);
        // The comparison is strict, so a file of exactly 524288 bytes is still decoded.
        if (length > MAX_FILE_SIZE) {
            return null;
        }
        File externalDir = context.getExternalCacheDir();
        if (externalDir == null) {
            return null;
        }

        String dir = externalDir.getAbsolutePath() + File.separator + destinationDir;

        // Prefixing the hex hash of the Uri keeps same-named files from different Uris apart; a
        // hashCode of 255 gives "ff_" plus the name.
        File destFile = new File(dir, Integer.toHexString(sourceUri.hashCode()) + "_" + name);
        // An existing file for the same source Uri and name is returned without decoding again.
        if (destFile.exists()) {
            return destFile.getAbsolutePath();
        } else {
            if (tryDecodeToUTF8(context, sourceUri, destFile)) {
                return destFile.getAbsolutePath();
            }
            return null;
        }
    }

    private static boolean tryDecodeToUTF8(Context context, Uri sourceUri, File destFile) {
        int readSize;
        // The length is read again here; a negative value makes the decode fail.
        long length = FileUtils.getLength(context, sourceUri);
        if (length < 0) {
            return false;
        }
        // decodeToUTF8 has already refused lengths above MAX_FILE_SIZE, so the length fits in an
        // int.
        int bufSize = (int)length;
        byte[] byteBuffer = new byte[bufSize];
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = (FileInputStream)context.getContentResolver().openInputStream(
                    sourceUri);
            if (fileInputStream != null) {
                // One read call must fill the whole buffer; a short read counts as failure and is
                // not retried.
                readSize = fileInputStream.read(byteBuffer, 0, bufSize);
                if (readSize < bufSize) {
                    Logger.e("Cannot read file");
                    return false;
                }
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            Logger.e("FileNotFoundException: " + e);
            return false;
        } catch (IOException e) {
            Logger.e("IOException: " + e);
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Logger.e("IOException: " + e);
                    // This return inside finally makes a failed close report false even after a
                    // complete read.
                    return false;
                }
            }
        }

        // Null means neither the detector nor the locale fallback gave any candidate.
        String[] detectedCharsets = getCharsets(byteBuffer);
        if (detectedCharsets == null) {
            return false;
        }

        ByteBuffer source = ByteBuffer.wrap(byteBuffer);
        for (int i = 0; i < detectedCharsets.length; ++i) {
            if (!Charset.isSupported(detectedCharsets[i])) {
                continue;
            }
            // Moves the buffer position past a byte order mark so it is not decoded as a
            // character.
            skipBOM(source, detectedCharsets[i]);
            // Decode
            CharsetDecoder decoder = Charset.forName(detectedCharsets[i]).newDecoder();
            CharBuffer out = CharBuffer.allocate(readSize);
            out.position(0);
            CoderResult result = decoder.decode(source, out, true);
            // An error result means malformed or unmappable input; rewind sets the position back
            // to 0, which also undoes any skipped mark, before the next candidate is tried.
            if (!result.isError()) {
                // Write decoded file
                out.flip();
                // The flip limits the buffer to the decoded characters and moves its position back
                // to 0 before writing.
                return writeDecodedFile(out, destFile);
            } else {
                // Try the next charset;
                source.rewind();
            }
        }
        return false;
    }

    /**
     * Returns the detector's best match as a one-element array, or the locale's candidate list
     * when there is no match or detection throws, or null when neither exists.
     */
    private static String[] getCharsets(byte[] buffer) {
        CharsetMatch match = null;
        try {
            CharsetDetector detector = new CharsetDetector();
            detector.setText(buffer);
            match = detector.detect();
        } catch (Exception e) {
            // Do nothing.
        }
        String detectedCharset = match == null ? null : match.getName();
        String[] detectedCharsets = null;
        if (detectedCharset == null) {
            // Try to find charset from ISO3 code
            String[] charsets = CharsetLocaleMap.LOCALE_MAP.get(Language.getISO3Code());
            if (charsets == null) {
                return null;
            }
            detectedCharsets = charsets;
        } else if (!detectedCharset.equals("UTF-8")) {
            detectedCharsets = new String[] {
                    detectedCharset
            };
        } else {
            detectedCharsets = new String[] {
                    detectedCharset
            };
        }
        return detectedCharsets;
    }

    // Skips the byte order mark of UTF-16 and UTF-32 charsets, if present.
    private static boolean skipBOM(ByteBuffer buffer, String charset) {
        boolean skipped = false;
        // Only the four explicit-endian names below skip anything; names such as "UTF-8" or plain
        // "UTF-16" leave the position unchanged.
        if (charset.startsWith("UTF-")) {
            if ("UTF-16BE".equals(charset)) {
                skipped = skipBOM(buffer, 0xFEFF, 2);
            } else if ("UTF-16LE".equals(charset)) {
                skipped = skipBOM(buffer, 0xFFFE, 2);
            } else if ("UTF-32BE".equals(charset)) {
                skipped = skipBOM(buffer, 0x0000FEFF, 4);
            } else if ("UTF-32LE".equals(charset)) {
                skipped = skipBOM(buffer, 0xFFFE0000, 4);
            }
        }
        return skipped;
    }

    /**
     * Builds a big-endian int from width bytes at the current position using absolute gets, so the
     * position moves only on a match; bytes FF FE give 0xFFFE, which matches the UTF-16LE mark.
     */
    private static boolean skipBOM(ByteBuffer buffer, int mark, int width) {
        boolean skipped = false;
        if (buffer.remaining() >= width) {
            int start = buffer.position();
            int value = 0;
            for (int i = 0; i < width; i++) {
                // Masking with 0xFF stops sign extension of negative bytes, and & binds before |,
                // so each byte is OR-ed in unsigned.
                value = (value << 8) | buffer.get(start + i) & 0xFF;
            }
            if (value == mark) {
                buffer.position(start + width);
                skipped = true;
            }
        }

        return skipped;
    }

    private static boolean writeDecodedFile(CharBuffer out, File outputFile) {

        File parentFile = outputFile.getParentFile();
        // mkdir creates only one directory level; the write fails when the parent was neither
        // created now nor already present.
        if (parentFile == null || (!parentFile.mkdir() && !parentFile.exists())) {
            return false;
        }

        FileOutputStream outFile = null;
        BufferedWriter bw = null;
        try {
            outFile = new FileOutputStream(outputFile);
            // The characters are encoded as UTF-8 here, whatever charset they were decoded from.
            bw = new BufferedWriter(new OutputStreamWriter(outFile, "UTF-8"));
            bw.write(out.toString());
            bw.flush();
            bw.close();
        } catch (FileNotFoundException e) {
            Logger.e("FileNotFoundException: " + e);
            return false;
        } catch (IOException e) {
            Logger.e("IOException: " + e);
            // FileNotFoundException is a subclass of IOException and is caught first; only this
            // branch deletes the partly written output.
            outputFile.delete();
            return false;
        } finally {
            if (bw != null) {
                try {
                    // Closes the streams on the error paths too; on success they were already
                    // closed above.
                    bw.close();
                } catch (IOException e) {
                    Logger.e("IOException: " + e);
                }
            }
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                    Logger.e("IOException: " + e);
                }
            }
        }
        return true;
    }
}
