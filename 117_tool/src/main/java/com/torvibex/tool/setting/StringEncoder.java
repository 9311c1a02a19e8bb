/*
 * Turns strings into tagged text and back. encode swaps characters between two fixed alphabets and
 * prepends a random letter prefix and a colon. It then XORs each byte of the text's encoding with
 * a key that grows with the byte's position, Base64-encodes the bytes, and wraps the result as
 * "[sc3:...]". decode reads the tag to choose the matching reverse path for the formats sc0 to sc3
 * and returns untagged text unchanged. main prints round trips for the three XOR-based formats.
 */
package com.torvibex.tool.setting;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

public final class StringEncoder {
    // Constants.
    private static String standardAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;+-*%$=_!?/<>(){}[] ";
    /**
     * This alphabet is paired with standardAlphabet by position. unscrambleString looks characters
     * up with indexOf, so a round trip is exact only when no character repeats in either alphabet.
     */
    private static String scrambledAlphabet = "6:?Z)Cl=_GR;UFA%*Yy mo4<8z!0[SvJe}H/nkMTKD13bBLwxa>]2g(d+cpI57s$Q,W.iOr-X9{qENPhjtuVf";
    
    // Utility class; no instances.
    private StringEncoder() {
    }
    
    // String scrambling.
    // Scrambles/descrambles a string using two alphabets.
    public static String scrambleString(String input, String fromAlphabet, String toAlphabet) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            // A character found at index n of fromAlphabet becomes the character at index n of
            // toAlphabet, so 'B', at index 1, becomes toAlphabet's second character. Characters
            // missing from fromAlphabet, such as 'é' or a tab with the alphabets used here, are
            // copied unchanged. toAlphabet must be at least as long as fromAlphabet, or charAt
            // throws.
            int index = fromAlphabet.indexOf(ch);
            if (index < 0)
                buffer.append(ch);
            else
                buffer.append(toAlphabet.charAt(index));
        }
        return buffer.toString();
    }
    /**
     * Performs the reverse lookup: it finds the character's index in toAlphabet and emits the
     * fromAlphabet character at that index, so callers pass the two alphabets in the same order as
     * to scrambleString.
     */
    public static String unscrambleString(String input, String fromAlphabet, String toAlphabet) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            int index = toAlphabet.indexOf(ch);
            if (index < 0)
                buffer.append(ch);
            else
                buffer.append(fromAlphabet.charAt(index));
        }
        return buffer.toString();
    }
    
    // Encoding/decoding.    
    
    // XOR obfuscation with a position-dependent key, then Base64.
    private static String encodeXorBase64(String in) {
        byte[] bytes = in.getBytes(Strings.CHARSET_UTF8);
        // Byte i is XORed with 89 + 3*i narrowed to a byte, giving keys 89, 92, 95 and so on. At i
        // = 56 the sum 257 keeps only its low byte, 1. XOR is its own inverse, so decodeXorBase64
        // applies the identical loop.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= (89 + 3 * i);
        return Numbers.encodeBase64(bytes);
    }
    private static String decodeXorBase64(String in) {
        byte[] bytes = Numbers.decodeBase64(in);
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= (89 + 3 * i);
        return new String(bytes, Strings.CHARSET_UTF8);
    }
    
    // Random prefix.
    private static String encodeWithRandomPrefix(String in) {
        // Get prefixsize.
        int prefixlen = 4 + Numbers.nextRandomInt(7);
        // The prefix length is 4 plus Numbers.nextRandomInt(7), and each prefix character has code
        // 65 plus Numbers.nextRandomInt(26), so the same input encodes differently on each call.
        StringBuffer prefix = new StringBuffer();
        for (int i = 0; i < prefixlen; i++)
            prefix.append(Strings.charCodeToString(65 + Numbers.nextRandomInt(26)));
        prefix.append(":");
        
        // Done.
        String decoded = prefix.toString() + in;
        return encodeXorBase64(decoded);
    }
    private static String decodeStripPrefix(String in) {
        String decoded = decodeXorBase64(in);
        // Everything up to and including the first ':' is dropped, so colons in the payload
        // survive as long as the prefix holds none. If there is no colon, indexOf gives -1 and the
        // whole string is returned.
        return decoded.substring(decoded.indexOf(":") + 1);
    }
    
    // String scrambling.
    private static String scrambleEncode(String in) {
        // Scrambling happens before the prefix is added, so the random prefix is not scrambled.
        // unscrambleDecode undoes the steps in the opposite order.
        String scrambled = scrambleString(in, standardAlphabet, scrambledAlphabet);
        return encodeWithRandomPrefix(scrambled);
    }
    private static String unscrambleDecode(String in) {
        String descrambled = decodeStripPrefix(in);
        return unscrambleString(descrambled, standardAlphabet, scrambledAlphabet);
    }
    
    // Public interface.
    public static String encode(String in) {
        // Null handling.
        if (in == null)
            return null;
            
        // Use scrambling.
        String scrambled = scrambleEncode(in);
        return "[sc3:" + scrambled + "]";
    }
    /**
     * Each tag is five characters and the closing ']' is one, so substring(5, length - 1) keeps
     * what lies between them, and "[sc1:XYZ]" yields "XYZ". sc0 is plain Base64, sc1 adds the XOR,
     * sc2 adds the random prefix, and sc3 adds the scrambling. Null gives null, and any other text
     * is returned as given.
     */
    public static String decode(String in) {
        // Null handling.
        if (in == null)
            return null;
            
        // Old version handling:
        if (in.startsWith("[sc0:") && in.endsWith("]")) {
            String sc0 = in.substring(5, in.length() - 1);
            byte[] decodedBytes = Numbers.decodeBase64(sc0);
            return new String(decodedBytes, Strings.CHARSET_UTF8);
        }
        if (in.startsWith("[sc1:") && in.endsWith("]")) {
            String sc1 = in.substring(5, in.length() - 1);
            return decodeXorBase64(sc1);
        }
        if (in.startsWith("[sc2:") && in.endsWith("]")) {
            String sc2 = in.substring(5, in.length() - 1);
            return decodeStripPrefix(sc2);
        }
        if (in.startsWith("[sc3:") && in.endsWith("]")) {
            String sc3 = in.substring(5, in.length() - 1);
            return unscrambleDecode(sc3);
        }
        return in;
    }
    
    // Test suite.
    public static void main(String[] args) {
        // Test.
        String plain = args[args.length - 1];
        // args must hold at least one element because the last one is read above, and text
        // starting with "[sc" is only echoed, not decoded. Each test below encodes with one
        // format, decodes through decode, and prints VERIFIED when the result equals the input.
        if (plain.startsWith("[sc")) {
            System.out.println("Encoded: '" + plain + "'");
            return;
        }
        System.out.println("Plain: '" + plain + "'");
        
        // Test encoding.
        String encoded1 = "[sc1:" + encodeXorBase64(plain) + "]";
        System.out.println("Encoded1: '" + encoded1 + "'");
        
        // Test decoding.
        String decoded1 = decode(encoded1);
        System.out.println("Decoded1: '" + decoded1 + "'");
        if (decoded1.equals(plain))
            System.out.println(" >VERIFIED");
        else
            System.out.println(" >FAILED");
            
        // Test encoding.
        String encoded2 = "[sc2:" + encodeWithRandomPrefix(plain) + "]";
        System.out.println("Encoded2: '" + encoded2 + "'");
        
        // Test decoding.
        String decoded2 = decode(encoded2);
        System.out.println("Decoded2: '" + decoded2 + "'");
        if (decoded2.equals(plain))
            System.out.println(" >VERIFIED");
        else
            System.out.println(" >FAILED");
            
        // Test encoding.
        String encoded3 = "[sc3:" + scrambleEncode(plain) + "]";
        System.out.println("Encoded3: '" + encoded3 + "'");
        
        // Test decoding.
        String decoded3 = decode(encoded3);
        System.out.println("Decoded3: '" + decoded3 + "'");
        if (decoded3.equals(plain))
            System.out.println(" >VERIFIED");
        else
            System.out.println(" >FAILED");
    }
}
