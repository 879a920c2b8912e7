// Stands in for the ERP platform's file service factory: one in-memory attachment store per JVM.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Uploaded bytes stay only in a map inside this JVM, so they are lost on restart and unseen by
 * other nodes, unlike the platform's attachment file server.
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new MemoryFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    private static final class MemoryFileService implements FileService {

        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        public InputStream getInputStream(String path) {
            byte[] bytes = path == null ? null : files.get(path);
            if (bytes == null) {
                throw new KDBizException("file not found: " + path);
            }
            return new ByteArrayInputStream(bytes);
        }

        /** The url is the path, with the name appended when the path does not already end with it. */
        public String upload(String path, String name, InputStream in) {
            String url = path == null || path.isEmpty() ? name
                    : path.endsWith("/" + name) || path.equals(name) ? path : path + "/" + name;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            files.put(url, out.toByteArray());
            return url;
        }
    }
}
