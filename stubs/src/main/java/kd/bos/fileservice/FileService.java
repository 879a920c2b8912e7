// Stands in for the ERP platform's file service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String path);

    /** Stand-in only: stores the stream's bytes and returns the url getInputStream reads them back by. */
    String upload(String path, String name, InputStream in);
}
