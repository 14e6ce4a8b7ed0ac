/*
 * Builds a Glide cache key from the app's version signature plus the current night-mode bits, so
 * cached resources differ between light and dark themes. obtain reads both values from the
 * Context; updateDiskCacheKey feeds them to the digest in a fixed order, and equals and hashCode
 * use the same two values so that memory and disk keys agree.
 */
package e0;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.util.Util;

public final class AndroidResourceSignature implements Key {
    private final Key applicationVersion;
    private final int nightMode;

    private AndroidResourceSignature(int nightMode, Key applicationVersion) {
        this.nightMode = nightMode;
        this.applicationVersion = applicationVersion;
    }

    public static Key obtain(Context context) {
        Key signature = ApplicationVersionSignature.obtain(context);
        // keep only the night-mode bits of the ui mode
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new AndroidResourceSignature(uiMode, signature);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        this.applicationVersion.updateDiskCacheKey(messageDigest);
        // The wrapped signature goes in first, then nightMode as 4 big-endian bytes. For example,
        // 0x20 adds 00 00 00 20.
        messageDigest.update(ByteBuffer.allocate(4).putInt(this.nightMode).array());
    }

    @Override
    public boolean equals(Object obj) {
        // A bare wrapped signature never equals this one, even with the same version.
        if (!(obj instanceof AndroidResourceSignature)) {
            return false;
        }
        AndroidResourceSignature other = (AndroidResourceSignature) obj;
        return this.nightMode == other.nightMode && this.applicationVersion.equals(other.applicationVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys hash alike.
        return Util.hashCode(this.applicationVersion, this.nightMode);
    }
}
