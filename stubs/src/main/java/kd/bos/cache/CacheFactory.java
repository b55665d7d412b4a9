// Stand-in of the host platform (not the platform): the caches; temporary files are written to a folder of their own
// under the temp folder, and their URL is the file's.
package kd.bos.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return (fileName, in, timeoutSeconds) -> {
            try {
                Path file = Files.createTempDirectory("mds").resolve(fileName);
                Files.copy(in, file);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
