package k;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * A cache key: b() adds the key's identity to a digest. Text goes in as bytes of charset a.
 */
public interface f {
    Charset a = Charset.forName("UTF-8");

    void b(MessageDigest messageDigest);
}
