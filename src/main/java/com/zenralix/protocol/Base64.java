/*
 * Converts between bytes and text in the standard Base64 alphabet (A–Z, a–z, 0–9, '+', '/') with
 * '=' padding. The static block fills the 64-entry encode table once. It then builds a 128-entry
 * reverse table from it, so decode maps each character back to its 6-bit value in one lookup.
 * Encoding packs every 3 input bytes into 4 characters. Decoding strips trailing '=' and rebuilds
 * bytes from groups of 4 characters. No state changes after class loading.
 */
package com.zenralix.protocol;

public class Base64
{
  private static final char ENCODE_TABLE[] = new char[64];
  private static final byte DECODE_TABLE[];

  static 
  {
    int i = 0;

    for (char c = 'A'; c <= 'Z'; c++)
    {
      ENCODE_TABLE[i++] = c;
    }

    for (char c = 'a'; c <= 'z'; c++)
    {
      ENCODE_TABLE[i++] = c;
    }

    for (char c = '0'; c <= '9'; c++)
    {
      ENCODE_TABLE[i++] = c;
    }

    ENCODE_TABLE[i++] = '+';
    ENCODE_TABLE[i++] = '/';

    // Covers only char codes 0–127; decode rejects higher codes before indexing, and -1 marks
    // every character outside the alphabet.
    DECODE_TABLE = new byte[128];

    for (int i1 = 0; i1 < DECODE_TABLE.length; i1++) {
      DECODE_TABLE[i1] = -1;
    }

    for (int i1 = 0; i1 < ENCODE_TABLE.length; i1++)
      DECODE_TABLE[ENCODE_TABLE[i1]] = (byte)i1;
  }

  public static String encode(byte[] d)
  {
    return new String(encodeChars(d, 0, d.length));
  }

  public static char[] encodeChars(byte[] d, int len)
  {
    return encodeChars(d, 0, len);
  }

  public static char[] encodeChars(byte[] d, int start, int len)
  {
    // Counts the significant characters without padding: for len 4 this is (16+2)/3 = 6, while out
    // holds (4+2)/3*4 = 8, so the last two positions become '='.
    int encodedLength = (len * 4 + 2) / 3;

    char out[] = new char[(len + 2) / 3 * 4];

    int sIx = start;
    int eIx = start + len;

    int cIx = 0;

    while (sIx < eIx)
    {
      int i0 = d[sIx++] & 0xFF;
      // Bytes past the end are read as 0 so a final partial group still yields four 6-bit indexes.
      int i1 = sIx < eIx ? d[sIx++] & 0xFF : 0;
      int i2 = sIx < eIx ? d[sIx++] & 0xFF : 0;

      int o0 = i0 >>> 2;
      int o1 = (i0 & 0x3) << 4 | i1 >>> 4;
      int o2 = (i1 & 0xF) << 2 | i2 >>> 6;
      int o3 = i2 & 0x3F;

      out[cIx++] = ENCODE_TABLE[o0];
      out[cIx++] = ENCODE_TABLE[o1];
      out[cIx] = (cIx < encodedLength ? ENCODE_TABLE[o2] : '=');
      cIx++;
      out[cIx] = (cIx < encodedLength ? ENCODE_TABLE[o3] : '=');
      cIx++;
    }
    return out;
  }

  public static byte[] decode(String s)
  {
    return decode(s.toCharArray());
  }

  public static byte[] decode(char[] in)
  {
    return decode(in, 0, in.length);
  }

  public static byte[] decode(char[] in, int iOff, int iLen)
  {
    if (iLen % 4 != 0) throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
    while ((iLen > 0) && (in[iOff + iLen - 1] == '=')) iLen--;
    // Each remaining character carries 6 bits: "QQ==" trims to 2 characters, giving 2*3/4 = 1
    // output byte.
    int oLen = iLen * 3 / 4;
    byte out[] = new byte[oLen];

    int ip = iOff;
    int iEnd = iOff + iLen;
    int op = 0;
    while (ip < iEnd) {
      int i0 = in[ip++];
      int i1 = in[ip++];
      // Positions removed as padding are filled with 'A', which decodes to 0 and adds no bits; the
      // op < oLen checks below stop the extra bytes from being written.
      int i2 = ip < iEnd ? in[ip++] : 65;
      int i3 = ip < iEnd ? in[ip++] : 65;

      if ((i0 > 127) || (i1 > 127) || (i2 > 127) || (i3 > 127)) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }

      int b0 = DECODE_TABLE[i0];
      int b1 = DECODE_TABLE[i1];
      int b2 = DECODE_TABLE[i2];
      int b3 = DECODE_TABLE[i3];

      if ((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0)) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }

      int o0 = b0 << 2 | b1 >>> 4;
      int o1 = (b1 & 0xF) << 4 | b2 >>> 2;
      int o2 = (b2 & 0x3) << 6 | b3;

      out[op++] = (byte)o0;
      if (op < oLen) out[op++] = (byte)o1;
      if (op < oLen) out[op++] = (byte)o2;
    }

    return out;
  }

  private Base64()
  {
  }
}
