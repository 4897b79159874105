package com.zenralix.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class aTest {

    @Test
    public void decryptsRc4PublishedVector() {
        a cipher = new a();
        cipher.c(cipher.a("Key"));
        byte[] encrypted = HexUtil.fromHex("bbf316e8d940af0ad3");
        assertEquals("Plaintext", cipher.e(encrypted));
    }
}
