// Stand-in for IAIK's iaik.utils.Util (IAIK JCE can't be had): stream copying.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Util {

    private Util() {
    }

    /**
     * Copies {@code in} to its end into {@code out}, through {@code buffer} (a fresh 8 KiB one when null). Neither
     * stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        byte[] b = buffer == null || buffer.length == 0 ? new byte[8192] : buffer;
        long count = 0;
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
            count += n;
        }
        out.flush();
        return count;
    }
}
