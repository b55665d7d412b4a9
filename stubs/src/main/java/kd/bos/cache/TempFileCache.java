// Stand-in of the host platform (not the platform): temporary files offered for download.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** Keeps the file for the timeout (seconds) and gives the URL it is downloaded from. */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
}
