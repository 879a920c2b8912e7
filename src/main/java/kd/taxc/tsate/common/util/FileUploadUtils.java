/*
 * Wraps the platform attachment file service to upload streams and to read stored files back as
 * UTF-8 text.
 */
package kd.taxc.tsate.common.util;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件文件服务的上传与读取
 */
public class FileUploadUtils {

    private static final Log LOGGER = LogFactory.getLog(FileUploadUtils.class);

    /**
     * 上传到附件文件服务，返回可用于 getInputStream 读回的地址
     */
    public static String upload(String path, String fileName, InputStream in) {
        // The address returned by the file service is passed through unchanged.
        return FileServiceFactory.getAttachmentFileService().upload(path, fileName, in);
    }

    /**
     * 按 UTF-8 读出附件文件服务中的文件内容，地址为空或读取失败返回 null
     */
    public static String getFileString(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            // Any failure, including the KDBizException that InputStreamUtils throws on read
            // errors, is logged with its stack trace and turned into null.
            return InputStreamUtils.getStringByInputStream(FileServiceFactory.getAttachmentFileService().getInputStream(url));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtil.toString(e));
            return null;
        }
    }
}
