package ats.util.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * StringProvider's joins, pages and names.
 */
public class StringProviderTest {

    @Test
    void joinsAndPagesStrings() {
        assertEquals("a,b,c", StringProvider.join(",", new String[] {"a", "b", "c"}));
        assertEquals("", StringProvider.join(",", new String[0]));

        assertEquals("def", StringProvider.subString(2, 3, "abcdefgh"));
        assertEquals("gh", StringProvider.subString(3, 3, "abcdefgh"));
        assertNull(StringProvider.subString(4, 3, "abcdefgh"));
        assertNull(StringProvider.subString(0, 3, "abcdefgh"));
        assertNull(StringProvider.subString(1, 0, "abcdefgh"));
        assertEquals("abcdefgh", StringProvider.subString(null, 3, "abcdefgh"));
        assertEquals("abcdefgh", StringProvider.subString(1, null, "abcdefgh"));
    }

    @Test
    void namesLengthsAndEmptyProtection() {
        assertEquals("StringProvider", StringProvider.getShortClassName(StringProvider.class.getName()));
        assertEquals("Plain", StringProvider.getShortClassName("Plain"));
        assertNull(StringProvider.getShortClassName(null));

        assertEquals(" ", StringProvider.protectEmpty(""));
        assertEquals(" ", StringProvider.protectEmpty(null));
        assertEquals("x", StringProvider.protectEmpty("x"));
        assertEquals(0, StringProvider.getLength(null));
        assertEquals(3, StringProvider.getLength("abc"));

        assertEquals("job7", StringProvider.getDynamicString("job", 7));
        String first = StringProvider.getDynamicString("job");
        assertTrue(first.startsWith("job"));
        assertNotEquals(first, StringProvider.getDynamicString("job"));
    }
}
