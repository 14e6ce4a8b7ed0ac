package e0;

import java.security.MessageDigest;

import k.f;

public final class EmptySignature implements f {
    /**
     * Single shared instance. Equality falls back to identity, which holds because only this
     * instance exists.
     */
    private static final EmptySignature b = new EmptySignature();

    private EmptySignature() {
    }

    public static EmptySignature c() {
        return b;
    }

    @Override
    public void b(MessageDigest messageDigest) {
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
