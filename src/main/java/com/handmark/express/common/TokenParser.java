/*
 * Splits a byte buffer into string tokens separated by a configurable byte delimiter, tracking its
 * cursor in readPos and end of input in eof. Over that cursor it adds key:=value pair reads, typed
 * reads, PNG/JPEG image extraction, CSV splitting and Base64 decoding. Nearly every reader goes
 * through read(), which decodes the bytes from readPos up to the next delimiter with the chosen
 * encoding and moves readPos past that delimiter. Callers see results through the public token,
 * readPos and eof fields. Calls are order-dependent: each one consumes input, peek restores
 * readPos, and a read after eof is set throws EOFException.
 */
package com.handmark.express.common;

import android.util.Log;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

public class TokenParser {
    private static final String TAG = "hmark:TokenParser";
    public String token;
    public int readPos;
    public boolean eof;
    public byte[] binaryData;
    public String strLastError = "";
    public boolean error;
    public byte[] data;
    /**
     * Default single '~'; SetDelimiter replaces it with the encoded bytes of a string, all of
     * which must match in indexOf(int).
     */
    protected byte[] delimiter = { '~' };
    public String encoding;


    public static final int KEY = 0;
    public static final int VALUE = 1;

    protected static final String NODE_START = "NodeStart";
    /**
     * Separates key from value inside a pair token, as in "auid:=123".
     */
    protected static final String TOKEN_PAIR_DELIM = ":=";
    protected static final String TOKEN_DELIM = "!@~";

    // signed byte values of the PNG signature
    public static final int[] PNGID = new int[]
                                                  {
                                                      -119, 80, 78, 71,
                                                      13, 10, 26, 10
                                                  };

    // signed byte values of the JPEG signature
    public static final int[] JPGID = new int[]
											      {
											          -1, -40
											      };
    
    /**
     * The Java charset name for ISO-8859-1, in which each byte decodes to exactly one char.
     */
    private static final String ISO88591 = "ISO8859_1";

    public TokenParser(byte[] srcBytes) {
        this(srcBytes, ISO88591);
    }

    public TokenParser(byte[] srcBytes, String _encoding) {
        this.encoding = _encoding;
        // resetParser sets data to null, so the buffer must be assigned after it.
        resetParser();
        this.data = srcBytes;
    }


    public void resetParser()
    {
        data=null;
        binaryData = null;
        strLastError="";
        token = "";
        eof=false;
        readPos=0;
        error = false;
    }

    /**
     * On an unsupported encoding the old delimiter is kept and only strLastError records the
     * failure.
     */
    public void SetDelimiter(String delimiter_)  throws IllegalArgumentException
    {

        if ((delimiter_==null) || (delimiter_.length() == 0)) {
            throw new IllegalArgumentException("Delimiter must be at least one character.");
        }

        try {
        	delimiter = delimiter_.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            strLastError= "Unable to process request (Unsupported Encoding)";
            e.printStackTrace();
        }
    }

    public String getDelimiter() {
        try {
            return new String(delimiter, encoding);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            return new String(delimiter);
        }
    }

    /**
     * Reads the next token, then applies splitCount to it.
     */
    public int splitCountToken() throws EOFException
    {
        read();
        return splitCount();
    }    

    public int splitCount()
    {
        // Parses the text after the last '-' of the current token: "items-12" gives 12, while
        // "items-", "items-x" or a token with no '-' gives 0.
        int rc = 0;
        int index = token.lastIndexOf('-');
        if (index >= 0) {
            try {
                String part = token.substring(index + 1);
                rc = Integer.parseInt(part);
            } catch (NumberFormatException exc) {
                // fall through returns 0
            }
        }
        return rc;
    }

    /**
     *  Skips the given number of tokens
     * @throws EOFException
     */
    public void skipTokens(int skipCt) throws EOFException {
        // Once eof is set each further read throws, so skipping past the end raises EOFException.
        while (skipCt-- > 0) {
            read();
        }
    }

    public String NextToken() throws EOFException {
        read();
        return token;
    }

    public String[] getNextToken(){
        String[] strvalues = null;
        try {
            int idx = 0;
            read();
            if (token == null){
                return null;
            } else {
            	// Splits at the first ":=": "a:=b:=c" gives {"a", "b:=c"}, and a token without
            	// ":=" gives {token, ""}.
            	idx = token.indexOf(TOKEN_PAIR_DELIM);
            	strvalues = new String[2];
            	if (idx != -1) {
                    strvalues[0] = token.substring(0, idx);
                    strvalues[1] = token.substring(idx + TOKEN_PAIR_DELIM.length());
                } else {
                    strvalues[0] = token;
                    strvalues[1] =  "";
                }
            }
        } catch (EOFException e) {
            // End of data is reported as null rather than as an exception.
            strvalues = null;
        }

        return strvalues;
    }

    /**
     * The token is consumed even when its key does not match, and the mismatch is reported as an
     * EOFException naming both keys.
     */
    public String getNextKey(String key)
    	    			  throws EOFException {
    	String[] nextEntry = getNextToken();
    	if (nextEntry == null) {
    		throw new EOFException("Unexpected EOF parsing content");
    	}
    	if(nextEntry[KEY].equals(key)) {
    		return nextEntry[VALUE];
    	}
    	throw new EOFException("Expecting: " + key +
    			", but encountered: " + nextEntry[KEY]);
    }
    
    public int getNextKeyInt(String key)
    						throws EOFException {
    	String[] nextEntry = getNextToken();
    	if (nextEntry == null) {
    		throw new EOFException("Unexpected EOF parsing content");
    	}
    	// The value is parsed before the key is checked, so a non-numeric value throws
    	// NumberFormatException whatever the key.
    	int nextint = Integer.parseInt(nextEntry[VALUE]);
    	if(nextEntry[KEY].equals(key)) {
    		return nextint;
    	}
    	throw new EOFException("Expecting: " + key +
    			", but encountered: " + nextEntry[KEY]);
    }
    
    public boolean getNextKeyBool(String key)
    									throws EOFException {
    	String[] nextEntry = getNextToken();
    	if (nextEntry == null) {
    		throw new EOFException("Unexpected EOF parsing content");
    	}
    	// Only "Y" or "N" in either case is accepted; any other value throws EOFException like a
    	// wrong key.
    	String nextbool = nextEntry[VALUE].toUpperCase();
    	if(nextEntry[KEY].equals(key) &&
    			nextbool.equals("Y")) {
    		return true;
    	} else if (nextEntry[KEY].equals(key) &&
    			nextbool.equals("N")) {
    		return false;
    	}
    	throw new EOFException("Expecting: " + key +
    			", but encountered: " + nextEntry[KEY]);
    }
    
    public byte[] getNextKeyImage(String key, int imageSize)
    									throws EOFException {
    	return getNextPairImageValue(imageSize);
    }
    
    public String getNextPairValue() {
    	String[] keyPair = getNextToken();
    	// Empty string when the data has ended.
    	String value = "";
    	if (keyPair != null) {
    		value = keyPair[VALUE];
    	}
    	return value;
    }
    
    public int getNextPairIntValue() {
    	String value = getNextPairValue();
    	// 0 when the value is missing or not a number.
    	int intvalue = 0;
    	
    	try {
    		intvalue = Integer.parseInt(value);
    	} catch(NumberFormatException e) {
    		e.printStackTrace();
    	}
    	
    	return intvalue;
    }
    
    public byte[] getNextPairImageValue(int imgSize) throws EOFException{
    	// Read until we reach the image bytes
    	byte[] image = null;
    	// Uses the default charset, which for the ASCII text ":=" yields two bytes.
    	byte[] selectByte = TOKEN_PAIR_DELIM.getBytes();
    	if (readPos + 1 >= data.length) {
    		throw new EOFException("Unexpected EOF parsing content");
    	}
    	// Advances byte by byte to the next ":=" and throws if fewer than two bytes remain, so it
    	// cannot index past the end.
    	while(!(data[readPos] == selectByte[0] && data[readPos +  1] == selectByte[1])) {
    		readPos++;
    		if (readPos + 1 >= data.length) {
    			throw new EOFException("Unexpected EOF parsing content");
    		}
    	}
    	readPos += TOKEN_PAIR_DELIM.length();
    	// readImage copies only when the bytes after ":=" start with a PNG or JPEG signature;
    	// otherwise it consumes a token and returns null.
    	image = readImage(imgSize);
    	return image;
    }

    public int getCount(String val_count)
    {
        // null or non-numeric text yields 0.
        int cnt =0;
        try {
            if(val_count !=null) {
                cnt = Integer.parseInt(val_count);
            }
        } catch(NumberFormatException numEx) {
            // do nothing
        }
        return cnt;
    }

    public String[] getCSVList(String pairs_csv, int count_int)
    {
        String[] list=null;
        // With a positive count, at most count fields are filled: "a,b,c" with 2 gives {"a","b"},
        // and with 5 gives {"a","b","c",null,null}.
        if (count_int > 0) {
            list = new String[count_int];
            int start = 0;
            int next = 0;
            int csvLength = pairs_csv.length();
            for (int index = 0; (index < count_int) && (start < csvLength); index++) {
                next = pairs_csv.indexOf(',',start);
                if (next == -1) {
                    next = csvLength;
                }
                list[index] = pairs_csv.substring(start,next);
                start = next + 1;
            }
        } else if (count_int==-1) {
            if((pairs_csv ==null) || (pairs_csv.length()==0)) {
                return null;
            }
            Vector<String> vec_adsplit = new Vector<String>();
            int start=0;
            int next=0;
            next = pairs_csv.indexOf(',',start);
            while (next !=-1) {
                vec_adsplit.addElement(pairs_csv.substring(start,next));
                start = next+1;
                next = pairs_csv.indexOf(',',start);
            }
            vec_adsplit.addElement(pairs_csv.substring(start));
            list = new String[vec_adsplit.size()];
            vec_adsplit.copyInto(list);
        }
        return list;
    }

    /**
     *  This is like fetching the next token
     *  without moving the read pointer. So it doesnt
     *  care if you want to pick a key or value.
     *  
     */
    
    public String peek()
    throws EOFException {
    	int temppos = readPos;
    	read();
    	// The cursor and eof are restored, but token is left holding the peeked text.
    	readPos = temppos;
    	eof = false;
    	return token;
    }
    
    public String readString()
    						throws EOFException {
    	read();
    	return token;
    }
    
    /**
     * This make sense if there is only one number object to read
     * i.e the <valset> <num:=XYZ></valset>. This is not generic function.
     * @throws EOFException
     */
    public int readInt()
                throws EOFException
    {
    	int value = 0;
        read();

        try {
        	// Surrounding whitespace is removed first; a non-numeric token prints a stack trace
        	// and returns 0.
        	token = token.trim();
            value= Integer.parseInt(token);
        } catch(NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return value;
    }

    public boolean readBoolean()
                throws EOFException
    {
        read();
        // True when the first char is one of Y, y, 1, T, t; an empty field is false.
        return token.length() > 0 && "Yy1Tt".indexOf(token.charAt(0)) >= 0;
    }

    public Integer readInteger()
                throws NumberFormatException, EOFException
    {
        read();
        // Unlike readInt, a non-numeric token throws NumberFormatException.
        return Integer.valueOf(token);
    }

    public long readLong()
                throws NumberFormatException, EOFException
    {
        read();
        return Long.parseLong(token);
    }
    
    /**
     * PNGID holds signed byte values so they compare directly with Java bytes; running past the
     * end of data counts as no match.
     */
    private boolean validatePNG(byte[] data, int pos) {
    	boolean valid = true;
    	if(data[readPos] == PNGID[0]) {
    		for(int indx=0; indx < PNGID.length; indx++) {
    			try {
    				if(PNGID[indx] == data[pos+indx]) continue;
    				else {
    					valid = false;
    					break;
    				}
    			}catch (IndexOutOfBoundsException ae) {
    				return false;
    			}
    		}
    	} else {
    		valid = false;
    	}
    	return valid;
    }
    private boolean validateJPG(byte[] data, int pos) {
    	boolean valid = true;
    	if(data[readPos] ==JPGID[0]) {
    		for(int indx=0; indx<JPGID.length; indx++) {
    			try {
    				if(JPGID[indx] == data[pos+indx]) continue;
    				else {
    					valid = false;
    					break;
    				}
    			}catch(IndexOutOfBoundsException ae) {
    				return false;
    			}
    		}
    	} else {
    		valid = false;
    	}
    	return valid;
    }
    
    
    public byte[] readImage() throws EOFException {
    	if(isImage()) {
    		// The image runs up to the next delimiter.
    		int start = readPos;
    		read();
    		// read() leaves readPos just past the delimiter, so its length is subtracted to stop
    		// the copy before it; with no delimiter ahead, the copy runs to the end of data.
    		binaryData = Arrays.copyOfRange(data, start, readPos - delimiter.length);
    	}
    	return binaryData;
    }
    
    public byte[] readImage(int imageSize) throws EOFException{
    	byte[] image = null;
    	if(isImage()) {
    		// Rejects sizes larger than the bytes left, so arraycopy cannot read past the end.
    		if (imageSize < 0 || imageSize > data.length - readPos) {
    			throw new EOFException("Unexpected EOF parsing content");
    		}
    		image= new byte[imageSize];
    		System.arraycopy(data, readPos, image, 0, imageSize);
    		// Skips the image and exactly one delimiter: from readPos 10 with size 100 and "!@~",
    		// readPos becomes 113.
    		readPos += imageSize + delimiter.length;
    	} else {
    		// A non-image field is consumed and null is returned.
    		read();
    	}
    	return image;
    }
    
    public boolean isImage() {
    	
    	
        // False at eof or when at most two bytes remain, because both conditions hold only when
        // readPos + 2 >= data.length.
        if (eof || ((readPos + PNGID.length >= data.length) &&
                (readPos + JPGID.length >= data.length))) {
            return false;
        }
        
        boolean valid = false;
        
        if(!(validatePNG(data, readPos) || validateJPG(data, readPos))) {
        	binaryData = null;
        	valid=false;
        } else if((validatePNG(data, readPos) || validateJPG(data, readPos))) {
        	valid = true;
        }
        
        return valid;
    }
    
    public boolean read()
                throws EOFException
    {
        // Cleared first, so an empty field between two adjacent delimiters yields "".
        token = "";

        if (eof) {
            throw new EOFException("Unexpected EOF parsing content");
        }

        // With "~" over "ab~~c", successive reads give "ab" (readPos 3), "" (readPos 4) and "c"
        // (readPos 6, eof set).
        int nextpos = indexOf(readPos);

        if (nextpos<0)
        {
            nextpos=data.length;
        }

        if (nextpos>readPos) {
            try {
                token = new String(data,readPos,nextpos - readPos,encoding);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // Moves past the delimiter even when none was found, so readPos may exceed data.length at
        // the end.
        readPos=delimiter.length+nextpos;

        if (readPos >= data.length) {
            eof = true;
        }

        return true;
    }

    public int indexOf(String s)
    {
        // The search starts at readPos and never looks at index 20 or beyond; -1 means no match.
        int endpos = data.length;
        // the search is limited to the first 20 bytes of the data
        if (endpos > 20) {
            endpos = 20;
        }
        try
        {
        	endpos = indexOf(readPos, endpos, s.getBytes(encoding));
        }
        catch (UnsupportedEncodingException e)
        {
        	e.printStackTrace();
        }
        return endpos;
    }
    
    protected int indexOf(int start)
    {
        for (int i = start, k; i < data.length; i++) {
            if (data[i] == delimiter[0]) {
                if (delimiter.length>1) {
                    // A partial delimiter cut off by the end of data leaves k short of its length,
                    // so it is not a match.
                    for (k = 1; (i + k < data.length) && (k < delimiter.length); k++) {
                        if (data[i + k] != delimiter[k]) {
                            break;
                        }
                    }
                    if (k==delimiter.length) {
                        return i;
                    }
                } else {
                    return i;
                }
            }
        }
        return -1;
    }

    protected int indexOf(int start,int end,byte[] delimit)
    {
        // end limits only where a match may start; its remaining bytes may lie beyond end.
        for (int i=start, k; ((i < data.length) && (i < end)); i++) {
            if (data[i] == delimit[0]) {
                if (delimit.length>1) {
                    for (k = 1; (i + k < data.length) && (k < delimit.length); k++) {
                        if (data[i + k] != delimit[k])
                            break;
                    }
                    if (k==delimit.length) {
                        return i;
                    }
                } else {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Here, we are scanning for the first occurrence of the word
     * "start" in the feeds data :-) 
     * @throws EOFException
     */
    
    public void SkipToStart()
    				throws EOFException {
    	SkipToStart("start");
    }
    
    /**
     * This function takes in a string as a parameter i.e a node and
     * then reads tokens until one contains this string
     * @param s
     * @throws EOFException
     */
    
    public void SkipToStart(String s)
        				throws EOFException {
    	// eof is cleared so scanning can resume after an earlier read hit the end; when the cursor
    	// sits on an image, nothing is read.
    	eof = false;
        if (!isImage())
        {
        	do {
        		// If the data ends before any token contains s, the method returns without
        		// throwing and token holds the last field read.
        		if (eof) {
        			return;
        		}
        		read();
        	} while (token.indexOf(s) < 0);

        	token.indexOf(s);
        }
    }

    public static Vector<String> parseString(String str, String delim)
    {
        Vector<String> v = new Vector<String>();
        int index = 0;
        int start = 0;
        while (true) {
            // Empty fields between delimiters are kept, but a trailing empty one is dropped:
            // "a,,b," split on "," gives [a, "", b].
            index = str.indexOf(delim, start);
            if (index == -1)
                break;

            v.addElement(new String(str.substring(start, index)));
            start = index + delim.length();
        }

        if (str.length() > start)
            v.addElement(new String(str.substring(start)));
        v.trimToSize();
        return v;
    }

    // =========================================================================
    // Base64 string decoding.
    // =========================================================================

    /**
     * Translation Table to decode Base64 chars.
     */
    static char[] base64_map = (new String(
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="))
            .toCharArray();

    /**
     * Table to convert Base64 chars to bytes.
     */
    static byte[] base64_map2 = new byte[128];
    static {
        // Every char outside the 64-symbol alphabet maps to -1; '=' is the 65th entry, so it also
        // maps to -1 and must be stripped before lookup.
        for (int i = 0; i < base64_map2.length; i++)
            base64_map2[i] = -1;

        for (int i = 0; i < 64; i++) {
            base64_map2[base64_map[i]] = (byte) i;
        }
    }

    /**
     * Decodes a Base64 char array to a byte array.
     * 
     * @param in
     *            the char array Base64 string
     * @return the byte array
     */
    protected byte[] decode(char[] in) {
        int iLen = in.length;
        if (iLen % 4 != 0)
            throw new IllegalArgumentException(
                    "Base64 Decode Error. Invalid Length.");
        // Trailing padding is dropped, so 8 chars ending in "==" leave iLen 6 and oLen 4 bytes.
        while (iLen > 0 && in[iLen - 1] == '=')
            iLen--;
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            // A missing third or fourth char is treated as 'A', which contributes zero bits, and
            // the oLen checks below drop the extra output.
            int i2 = ip < iLen ? in[ip++] : 'A';
            int i3 = ip < iLen ? in[ip++] : 'A';
            // Chars above 127 would index past base64_map2, so they are rejected first.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
                throw new IllegalArgumentException(
                        "Base64 Decode: Illegal character.");
            int b0 = base64_map2[i0];
            int b1 = base64_map2[i1];
            int b2 = base64_map2[i2];
            int b3 = base64_map2[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
                throw new IllegalArgumentException(
                        "Base64 Decode: Illegal character.");
            // Packs the four 6-bit values into three bytes: 6+2 bits, 4+4 bits, then 2+6 bits.
            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            out[op++] = (byte) o0;
            if (op < oLen)
                out[op++] = (byte) o1;
            if (op < oLen)
                out[op++] = (byte) o2;
        }
        return out;
    }

    /**
     * Encodes a byte array to a Base64 char array.
     * 
     * @param in
     *            the byte array
     * @return the char array Base64 string
     */
    protected char[] encode(byte[] in) {
        int iLen = in.length;
        // oDataLen counts the chars that carry data, and the rest of each 4-char group becomes
        // '='; 4 input bytes give oDataLen 6 and oLen 8, so the output ends in "==".
        int oDataLen = (iLen * 4 + 2) / 3;
        int oLen = ((iLen + 2) / 3) * 4;
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3F;
            out[op++] = base64_map[o0];
            out[op++] = base64_map[o1];
            out[op] = op < oDataLen ? base64_map[o2] : '=';
            op++;
            out[op] = op < oDataLen ? base64_map[o3] : '=';
            op++;
        }
        return out;
    }

    /**
     * readBinary reads in an byte array of Base64 from the comm stream. Reads
     * from readPos up to the next '|' character
     * 
     * @param len
     *            initial capacity of the read buffer
     * @return byte array
     * @throws OutofMemoryError
     */
    public byte[] readBinaryChar(int len) throws OutOfMemoryError {
        StringBuffer output = new StringBuffer(len);
        char next;
        // Each byte is cast to a char, so bytes at or above 0x80 become chars that decode rejects.
        while (readPos < data.length) {
            next = (char) data[readPos];
            if (next == '|') {
                break;
            }
            output.append(next);
            readPos++;
        }
        // Skips as many bytes as the current delimiter's length after the '|', whatever that
        // delimiter is.
        readPos += delimiter.length;
        // Throws IllegalArgumentException if the collected text is not a multiple of 4 chars or
        // contains a non-Base64 char.
        return decode(output.toString().toCharArray());
    }
}
