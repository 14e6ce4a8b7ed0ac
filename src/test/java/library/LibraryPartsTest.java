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
import e0.a_2;
import e1.AnyOfCondition;
import f0.MultiClassKey;
import f0.d_2;
import f0.i_2;
import k.f;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private static byte[] digest(f key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        key.b(digest);
        return digest.digest();
    }

    @Test
    public void cacheKeysDigestAndCompareByTheirContent() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest(EmptySignature.c()));

        assertEquals(new ObjectKey("v1"), new ObjectKey("v1"));
        assertNotEquals(new ObjectKey("v1"), new ObjectKey("v2"));
        assertArrayEquals(digest(new ObjectKey("v1")), digest(new ObjectKey("v1")));

        Context day = RuntimeEnvironment.getApplication();
        Configuration nightConfig = new Configuration(day.getResources().getConfiguration());
        nightConfig.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        Context night = day.createConfigurationContext(nightConfig);
        assertEquals(a_2.c(day), a_2.c(day));
        assertEquals(a_2.c(day).hashCode(), a_2.c(day).hashCode());
        assertNotEquals(a_2.c(day), a_2.c(night));
        assertFalse(java.util.Arrays.equals(digest(a_2.c(day)), digest(a_2.c(night))));
    }

    @Test
    public void multiClassKeyComparesAllThreeClasses() {
        assertEquals(new MultiClassKey(String.class, Integer.class, null), new MultiClassKey(String.class, Integer.class, null));
        assertEquals(new MultiClassKey(String.class, Integer.class, null).hashCode(),
                new MultiClassKey(String.class, Integer.class, null).hashCode());
        assertNotEquals(new MultiClassKey(String.class, Integer.class, Long.class), new MultiClassKey(String.class, Integer.class, null));
        MultiClassKey refilled = new MultiClassKey();
        refilled.a(String.class, Long.class, null);
        assertEquals(new MultiClassKey(String.class, Long.class, null), refilled);
    }

    @Test
    public void pooledStreamKeepsTheLastReadErrorUntilReleased() throws Exception {
        IOException broken = new IOException("broken");
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw broken;
            }
        };
        d_2 stream = d_2.b(failing);
        assertThrows(IOException.class, stream::read);
        assertSame(broken, stream.a());
        stream.release();
        d_2 reused = d_2.b(new ByteArrayInputStream(new byte[]{7}));
        assertSame(stream, reused);
        assertNull(reused.a());
        assertEquals(7, reused.read());
    }

    @Test
    public void markBudgetCapsReadsUntilReset() throws Exception {
        i_2 stream = new i_2(new ByteArrayInputStream(new byte[20]));
        stream.mark(10);
        assertEquals(4, stream.read(new byte[4], 0, 4));
        assertEquals(6, stream.read(new byte[100], 0, 100));
        assertEquals(-1, stream.read());
        assertEquals(0, stream.skip(5));
        stream.reset();
        assertEquals(20, stream.read(new byte[100], 0, 100));
    }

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
