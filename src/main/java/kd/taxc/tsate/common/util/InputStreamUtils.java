/*
 * Reads a whole input stream into a UTF-8 string through a 4 KB buffer and closes the stream
 * afterwards.
 */
package kd.taxc.tsate.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.KDBizException;

/**
 * 输入流工具
 */
public class InputStreamUtils {

    /**
     * 按 UTF-8 读出整个流并关闭，流为空返回 null
     */
    public static String getStringByInputStream(InputStream in) {
        if (in == null) {
            return null;
        }
        // The stream is always closed here, so callers must not reuse it; an I/O failure becomes a
        // KDBizException that carries only the message.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
