/*
 * Exercises Glide cache keys, pooled and mark-limited input streams, and an any-of condition under
 * Robolectric. Keys are compared by equals and hashCode. They are also compared by the bytes they
 * write into a SHA-256 digest through digest(), which is what a disk cache key depends on. The
 * stream tests trace reads, errors, skips and resets step by step with concrete byte counts.
 */
package library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import e0.EmptySignature;
import e0.ObjectKey;
import e0.AndroidResourceSignature;
import e1.AnyOfCondition;
import f0.MultiClassKey;
import f0.ExceptionPassthroughInputStream;
import f0.MarkEnforcingInputStream;

import com.bumptech.glide.load.Key;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Feeds the key into a fresh SHA-256 digest and returns the hash, so two keys digest alike
     * only when they write the same bytes.
     */
    private static byte[] digest(Key key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        key.updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void cacheKeysDigestAndCompareByTheirContent() throws Exception {
        // EmptySignature writes nothing, so its digest equals the hash of no input.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest(EmptySignature.obtain()));

        assertEquals(new ObjectKey("v1"), new ObjectKey("v1"));
        assertNotEquals(new ObjectKey("v1"), new ObjectKey("v2"));
        assertArrayEquals(digest(new ObjectKey("v1")), digest(new ObjectKey("v1")));

        // A copy of the configuration with night uiMode yields a second context. Signatures from
        // the same context are equal with equal hashes, while day and night differ both in
        // equality and in digest.
        Context day = RuntimeEnvironment.getApplication();
        Configuration nightConfig = new Configuration(day.getResources().getConfiguration());
        nightConfig.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        Context night = day.createConfigurationContext(nightConfig);
        assertEquals(AndroidResourceSignature.obtain(day), AndroidResourceSignature.obtain(day));
        assertEquals(AndroidResourceSignature.obtain(day).hashCode(), AndroidResourceSignature.obtain(day).hashCode());
        assertNotEquals(AndroidResourceSignature.obtain(day), AndroidResourceSignature.obtain(night));
        assertFalse(java.util.Arrays.equals(digest(AndroidResourceSignature.obtain(day)), digest(AndroidResourceSignature.obtain(night))));
    }

    /**
     * Equality and hashCode cover all three classes, and a null third class is allowed but differs
     * from a set one. set() refills a key made empty, so one instance can be reused for lookups.
     */
    @Test
    public void multiClassKeyComparesAllThreeClasses() {
        assertEquals(new MultiClassKey(String.class, Integer.class, null), new MultiClassKey(String.class, Integer.class, null));
        assertEquals(new MultiClassKey(String.class, Integer.class, null).hashCode(),
                new MultiClassKey(String.class, Integer.class, null).hashCode());
        assertNotEquals(new MultiClassKey(String.class, Integer.class, Long.class), new MultiClassKey(String.class, Integer.class, null));
        MultiClassKey refilled = new MultiClassKey();
        refilled.set(String.class, Long.class, null);
        assertEquals(new MultiClassKey(String.class, Long.class, null), refilled);
    }

    /**
     * A failed read rethrows, and the stream keeps that same exception. release() returns the
     * instance to a pool, so the next obtain hands back the same object with the exception cleared
     * and the new source wrapped.
     */
    @Test
    public void pooledStreamKeepsTheLastReadErrorUntilReleased() throws Exception {
        IOException broken = new IOException("broken");
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw broken;
            }
        };
        ExceptionPassthroughInputStream stream = ExceptionPassthroughInputStream.obtain(failing);
        assertThrows(IOException.class, stream::read);
        assertSame(broken, stream.getException());
        stream.release();
        ExceptionPassthroughInputStream reused = ExceptionPassthroughInputStream.obtain(new ByteArrayInputStream(new byte[]{7}));
        assertSame(stream, reused);
        assertNull(reused.getException());
        assertEquals(7, reused.read());
    }

    /**
     * On a 20-byte source, mark(10) allows 10 bytes. Four are read, and a 100-byte request is
     * capped at the remaining 6. After that, read gives -1 and skip gives 0 although 10 source
     * bytes remain. reset() rewinds to the mark and lifts the cap, so all 20 bytes come back.
     */
    @Test
    public void markBudgetCapsReadsUntilReset() throws Exception {
        MarkEnforcingInputStream stream = new MarkEnforcingInputStream(new ByteArrayInputStream(new byte[20]));
        stream.mark(10);
        assertEquals(4, stream.read(new byte[4], 0, 4));
        assertEquals(6, stream.read(new byte[100], 0, 100));
        assertEquals(-1, stream.read());
        assertEquals(0, stream.skip(5));
        stream.reset();
        assertEquals(20, stream.read(new byte[100], 0, 100));
    }

    /**
     * With no children the condition is false. The first child returns true and the second false,
     * yet both are asked, so evaluate does not stop at the first true child.
     */
    @Test
    public void anyOfHoldsWhenOneChildHoldsAndAsksEveryChild() {
        AnyOfCondition any = new AnyOfCondition();
        assertFalse(any.evaluate());
        List<String> asked = new ArrayList<>();
        any.children.add((e1.Condition) () -> asked.add("first"));
        any.children.add((e1.Condition) () -> !asked.add("second"));
        assertTrue(any.evaluate());
        assertEquals(List.of("first", "second"), asked);
    }
}
