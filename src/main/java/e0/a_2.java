package e0;

import android.content.Context;

import f0.l_2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import k.f;

public final class a_2 implements f {
    private final f c;
    private final int b;

    private a_2(int b, f c) {
        this.b = b;
        this.c = c;
    }

    /**
     * The key varies with the night-mode bits, so day and night resources get separate keys.
     */
    public static f c(Context context) {
        f signature = b_2.c(context);
        // keep only the night-mode bits of the ui mode
        int uiMode = context.getResources().getConfiguration().uiMode & 48;
        return new a_2(uiMode, signature);
    }

    @Override
    public void b(MessageDigest messageDigest) {
        this.c.b(messageDigest);
        // The wrapped signature goes in first, then b as 4 big-endian bytes. For example, 0x20
        // adds 00 00 00 20.
        messageDigest.update(ByteBuffer.allocate(4).putInt(this.b).array());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof a_2)) {
            return false;
        }
        a_2 other = (a_2) obj;
        // Equal only when both the ui-mode bits and the wrapped signature match.
        return this.b == other.b && this.c.equals(other.c);
    }

    @Override
    public int hashCode() {
        return l_2.p(this.c, this.b);
    }
}
