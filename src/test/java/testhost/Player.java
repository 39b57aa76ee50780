package testhost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A media player's side: reads a URL, such as the DRM proxy's, over HTTP. */
public class Player {
  /** GETs url, with a Range header when range is not null: {status, body, the header named}. */
  public static String[] get(String url, String range, String header) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // A reply that never ends fails the call instead of holding it.
    connection.setReadTimeout(10_000);
    if (range != null) {
      connection.setRequestProperty("Range", range);
    }
    int status = connection.getResponseCode();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // For status 400 and above the body comes from the error stream, which can be null when there
    // is none.
    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      if (in != null) {
        in.transferTo(body);
      }
    }
    // The header is null when the reply lacks it.
    return new String[] {String.valueOf(status), body.toString(StandardCharsets.UTF_8), connection.getHeaderField(header)};
  }
}
