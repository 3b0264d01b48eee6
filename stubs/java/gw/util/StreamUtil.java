// Stand-in for the Gosu runtime's gw.util.StreamUtil, which no package registry serves.
package gw.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class StreamUtil {

  // closes every stream that is not null
  public static void close(Closeable... closeables) throws IOException {
    for (Closeable closeable : closeables) {
      if (closeable != null) {
        closeable.close();
      }
    }
  }

  public static InputStreamReader getInputStreamReader(InputStream in) {
    return new InputStreamReader(in, StandardCharsets.UTF_8);
  }

  public static OutputStreamWriter getOutputStreamWriter(OutputStream out) {
    return new OutputStreamWriter(out, StandardCharsets.UTF_8);
  }
}
