package cn.braverex.ucmap.openGIS;

/**
 * Decodes UTF-8 bytes into strings, replacing malformed sequences with U+FFFD.
 * The character buffer is kept between calls.
 */
final class Utf8Decoder {
  private char[] chars;
  private int count = 0;

  /**
   * Decodes the given byte array to a string.
   * 
   * @param bytes
   *          the buffer with the data.
   * @param start
   *          the offset of the string data.
   * @param length
   *          the length of the encoded string, in bytes.
   * @return the decoded string, <strong>null</strong> if start or length are
   *         out of range, and empty string if length is 0.
   */
  public String decode(byte[] bytes,int start,int length) {
    int count=0;
    // The OR is negative if either start or length is. Comparing against bytes.length - start
    // avoids overflow in start + length.
    if ((start | length) >= 0 && length <= bytes.length-start) {
    	byte[] _bytes = bytes;
    	char[] dest;
      // A new buffer is made whenever length > 0. length chars is enough because no sequence
      // yields more UTF-16 units than its bytes, since 4 bytes make 2 chars.
      if(length>0 || chars==null)
    	  chars=dest=new char[length];
      else
        dest=chars;
      
      int offset=start;
  		int end = offset+length;
			decode_loop:
		  while (offset<end) {
		    byte byte1 = _bytes[offset++];
		
		    if ((byte1 & 0x80) == 0x00) {
		      // 1 byte, 7 bits: 0xxxxxxx
		      dest[count++] = (char) (byte1 & 0xff);
		    } else if ((byte1 & 0xe0) == 0xc0 || (byte1 & 0xf0) == 0xe0
		        || (byte1 & 0xf8) == 0xf0 || (byte1 & 0xfc) == 0xf8
		        || (byte1 & 0xfe) == 0xfc) {
		      int U = byte1;
		      int moreBytes = 1;
		      if ((byte1 & 0xf0) == 0xe0) {
		        moreBytes = 2;
		      } else if ((byte1 & 0xf8) == 0xf0) {
		        moreBytes = 3;
		      } else if ((byte1 & 0xfc) == 0xf8) {
		        moreBytes = 4;
		      } else if ((byte1 & 0xfe) == 0xfc) {
		        moreBytes = 5;
		      }
		      // A sequence cut off by the end emits one U+FFFD and stops decoding. Any later bytes
		      // are dropped.
		      if(offset+moreBytes>end){
		        dest[count++] = (char) 0xfffd;
		        break;
		      }
		      // This keeps only the lead byte's payload bits: 5 for 2-byte, 4 for 3-byte and 3 for
		      // 4-byte sequences. It also clears the sign extension from byte.
		      U &= (0x1f >> (moreBytes - 1));
		      // read the additional bytes.
		      for (int i = 0; i < moreBytes; i++) {
		        byte b = _bytes[offset++];
		        if ((b & 0xC0) != 0x80) {
		          // illegal UTF8 byte
				      dest[count++] = (char) 0xfffd;
				      // The bad byte is read again as a new lead byte, so only the broken prefix
				      // becomes U+FFFD.
				      --offset;
				      continue decode_loop;
		        }
		        U = (U << 6) | (b & 0x3f);
		      }
		
		      // check UTF-8 encoding
		      if (U >= 0xD800 && U <= 0xDFFF || U > 0x10FFFF) {
		        dest[count++] = (char) 0xfffd;
		        continue;
		      }
		      // write UTF-16 encoding
		      if (U < 0x10000) {
		        // plain BMP code point
		        dest[count++] = (char) U;
		      } else {
		        // split surrogate pair
		        char W1 = (char) (0xD800 | ((((U >> 16) & 0x1F) - 1) << 6)
		            | ((U & 0xffff) >> 10));
		        // Example: U+1F600 gives W1 = 0xD83D and W2 = 0xDE00.
		        char W2 = (char) (0xDC00 | (U & 0xffff & 0x03ff));
		        dest[count++] = W1;
		        dest[count++] = W2;
		      }
		    } else {
		      dest[count++] = (char) 0xfffd;
		    }
		  }
		  return new String(dest,0,count);
    }else
    	return null;
  }
}
