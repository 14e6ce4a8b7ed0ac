package e0;

import f0.k_2;

import java.security.MessageDigest;

import k.f;

public final class ObjectKey implements f {
    private final Object object;

    public ObjectKey(Object obj) {
        this.object = k_2.d(obj);
    }

    @Override
    public void b(MessageDigest messageDigest) {
        // The digest uses toString() bytes in the f.a charset. Two equal objects should produce
        // the same text, or keys that compare equal would hash differently.
        messageDigest.update(this.object.toString().getBytes(f.a));
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ObjectKey) {
            return this.object.equals(((ObjectKey) other).object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{object=" + this.object + '}';
    }
}
