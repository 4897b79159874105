/*
 * Checks hex encoding, of a whole array or an index range, and lenient decoding.
 */
package com.zenralix.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HexUtilTest {

    @Test
    public void encodesInLowerCase() {
        byte[] data = {0x01, (byte) 0xAB, 0x7F, (byte) 0xF0};
        assertEquals("01ab7ff0", HexUtil.toHex(data));
        // The range 1 to 3 yields bytes 1 and 2, so the end index is exclusive.
        assertEquals("ab7f", HexUtil.toHex(data, 1, 3));
    }

    @Test
    public void decodesSkippingWhitespaceAndPaddingAnOddLength() {
        // Spaces and the newline are skipped, upper case is accepted, and the lone trailing 7
        // becomes 0x70.
        assertArrayEquals(new byte[] {0x01, (byte) 0xAB, 0x70}, HexUtil.fromHex(" 01 AB\n7"));
        assertThrows(IllegalStateException.class, () -> HexUtil.fromHex("0g"));
    }
}
