/*
 * Converts byte arrays to lowercase hex strings, two characters per byte with the high nibble
 * first, and parses hex text back into bytes.
 */
package com.zenralix.protocol;

public final class HexUtil {
    private static char [] HEX_CHARS = new char [] {
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'a',
            'b',
            'c',
            'd',
            'e',
            'f'
    };

    /**
     * Thread-safe!
     */
    private HexUtil(){
    }

    public static String toHex(byte[] in, int start, int end){
        if(in != null){
            // Capacity is sized from the whole array even when only the start–end slice is
            // converted; a null array yields null rather than an exception.
            StringBuilder b = new StringBuilder(in.length * 2);
            for(int i = start; i < end; i++){
                int v = (in[i] & 0xF0) >>> 4;
                b.append(HEX_CHARS[v]);
                b.append(HEX_CHARS[in[i] & 0xF]);
            }
            return b.toString();
        }else{
            return null;
        }
    }

    public static String toHex(byte[] in){
        return toHex(in, 0, in.length);
    }

    /**
     * Case is ignored and whitespace is skipped anywhere in the text; any other non-hex character
     * throws IllegalStateException.
     */
    public static byte[] fromHex(String in){
        StringBuilder b = new StringBuilder(in.length());
        for(int i = 0; i < in.length(); i++){
            char c = Character.toLowerCase(in.charAt(i));
            if(isHexChar(c)){
                b.append(c);
            }else if(!Character.isWhitespace(c)){
                throw new IllegalStateException(
                        String.format("Conversion of hex string to array failed. '%c' is not a valid hex character", c));
            }
        }
        // An odd digit count gets a trailing '0', so "abc" becomes the bytes 0xab and 0xc0.
        if(b.length() % 2 > 0){
            b.append('0');
        }
        byte[] out = new byte[b.length() >> 1];
        for(int i = 0; i < out.length; i++){
            // The digit at position 2i supplies the high nibble and the digit at 2i+1 the low
            // nibble of byte i.
            out[i] = (byte)((Character.digit(b.charAt(i << 1), 16) << 4) | (Character.digit(b.charAt((i << 1) + 1), 16) & 0xF));
        }
        return out;
    }

    public static boolean isHexChar(char arg){
        return Character.digit(arg, 16) >= 0;
    }
}
