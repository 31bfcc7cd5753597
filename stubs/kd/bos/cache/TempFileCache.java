/*
 * Stand-in for the host platform's temp-file cache: files are kept in the folder of the setting
 * "kd.tempfile.dir" (default kd-tempfile under java.io.tmpdir) and named by "tempfile/..." URLs.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import kd.bos.exception.KDBizException;

public class TempFileCache {
    private static final String URL_PREFIX = "tempfile/";

    private Path folder() {
        return Paths.get(System.getProperty("kd.tempfile.dir",
            Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile").toString()));
    }

    /**
     * Stores the content and returns a relative URL naming the stored file; the timeout is not
     * kept.
     */
    public String saveAsUrl(String fileName, InputStream inputStream, int timeout) {
        String key = UUID.randomUUID().toString().replace("-", "");
        Path file = folder().resolve(key).resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(inputStream, file);
        } catch (IOException e) {
            throw new KDBizException("temp file not saved: " + e.getMessage());
        }
        return URL_PREFIX + key + "/" + fileName;
    }

    /**
     * Reads a stored file back from its URL, relative or absolute.
     */
    public InputStream getInputStream(String url) {
        int start = url.indexOf(URL_PREFIX);
        Path file = start < 0 ? null : folder().resolve(url.substring(start + URL_PREFIX.length()));
        try {
            if (file == null || !Files.isRegularFile(file)) {
                throw new IOException("temp file not found: " + url);
            }
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
