/*
 * Checks Base64 against java.util.Base64, on part of an array, and on malformed input.
 */
package com.zenralix.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Base64Test {

    @Test
    public void encodesAndDecodesEachPaddingCaseAsTheJdkDoes() {
        // Lengths 0 to 5 cover empty input and each length mod 3, so zero, one and two padding
        // characters.
        for (int n = 0; n <= 5; n++) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) {
                // The values 240, 203, 166, 129 and 92 include bytes with the high bit set, which
                // are negative as Java bytes.
                data[i] = (byte) (0xF0 - 37 * i);
            }
            String expected = java.util.Base64.getEncoder().encodeToString(data);
            assertEquals(expected, Base64.encode(data));
            assertArrayEquals(data, Base64.decode(expected));
        }
    }

    @Test
    public void encodesASlice() {
        byte[] data = "xxfoobar".getBytes();
        // Offset 2 and length 4 select "foob"; with a single count only the first 3 bytes, "xxf",
        // are encoded.
        assertEquals("Zm9vYg==", new String(Base64.encodeChars(data, 2, 4)));
        assertEquals("eHhm", new String(Base64.encodeChars(data, 3)));
    }

    @Test
    public void refusesBadInput() {
        // Each must throw: a length that is not a multiple of 4, a character outside the alphabet,
        // and a non-ASCII character.
        assertThrows(IllegalArgumentException.class, () -> Base64.decode("Zm9"));
        assertThrows(IllegalArgumentException.class, () -> Base64.decode("Zm!v"));
        assertThrows(IllegalArgumentException.class, () -> Base64.decode("Zm\u00e9v"));
    }
}
