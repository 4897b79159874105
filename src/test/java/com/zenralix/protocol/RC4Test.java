/*
 * Checks decrypt against a known RC4 vector: key "Key", ciphertext bbf316e8d940af0ad3, plaintext
 * "Plaintext".
 */
package com.zenralix.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RC4Test {

    @Test
    public void decryptsRc4PublishedVector() {
        RC4 cipher = new RC4();
        cipher.init(cipher.keyBytes("Key"));
        byte[] encrypted = HexUtil.fromHex("bbf316e8d940af0ad3");
        assertEquals("Plaintext", cipher.decrypt(encrypted));
    }
}
