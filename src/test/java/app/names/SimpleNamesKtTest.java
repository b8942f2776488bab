/*
 * Checks the Kotlin helper that returns the text after the last dot: the whole string when there
 * is no dot, an empty string for a trailing dot, and a NullPointerException for a null receiver.
 */
package app.names;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SimpleNamesKtTest {
    @Test
    public void substringAfterLastDot() {
        assertEquals("C", SimpleNamesKt.substringAfterLastDot("a.b.C"));
        assertEquals("abc", SimpleNamesKt.substringAfterLastDot("abc"));
        assertEquals("", SimpleNamesKt.substringAfterLastDot("a."));
    }

    @Test
    public void nullArgumentFailsKotlinsParameterCheck() {
        try {
            SimpleNamesKt.substringAfterLastDot(null);
            // fail() runs only if the call returns normally, so reaching it means no exception was
            // thrown.
            fail();
        } catch (NullPointerException e) {
            // The message is Intrinsics', not the one String.lastIndexOf would give.
            assertTrue(e.getMessage(), e.getMessage().endsWith("parameter <this>"));
        }
    }
}
