/*
 * RC4 decryption: init fills the table s from the key, then decrypt XORs each input byte with
 * keystream drawn from that same table and reads the bytes as UTF-8.
 */
package com.zenralix.protocol;

import java.nio.charset.StandardCharsets;

/**
 * The protocol's response cipher: RC4 keyed with the request key.
 */
public class RC4 {
    private final int[] s = new int[256];

    public byte[] keyBytes(String key){
        return key.getBytes(StandardCharsets.UTF_8);
    }

    public void init(byte[] key){
        for(int i = 0; i < 256; i++){
            s[i] = i;
        }
        for(int i = 0, j = 0; i < 256; i++){
            // An empty key divides by zero here and throws ArithmeticException.
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
    }

    public String decrypt(byte[] in){
        byte[] out = new byte[in.length];
        // i and j restart at 0 on each call, while s stays as the last call left it, so call init
        // again before each new message.
        for(int k = 0, i = 0, j = 0; k < in.length; k++){
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte)(in[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return new String(out, StandardCharsets.UTF_8);
    }
}
