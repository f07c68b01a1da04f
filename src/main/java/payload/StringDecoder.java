package payload;

public class StringDecoder {
    // XORs each char with the running key, masked to 0x5F
    public static String decodeAt(int key, String str) {
        char[] chars = str.toCharArray();
        int len = chars.length;
        int mask = 0x7F ^ 0x20;
        int cnt = 0;
        while(cnt < len) {
            chars[cnt] = (char) (chars[cnt] ^ key & mask);
            ++key;
            ++cnt;
        }
        return String.valueOf(chars, 0, len).intern();
    }

    // Same scheme as decodeAt, with the arguments in the other order
    public static String decodeKeyed(String crypted, int key) {
        char[] chars = crypted.toCharArray();
        int len = chars.length;
        int mask = 0x7F ^ 0x20;
        int xorKey = key;
        int index = 0;
        while(index < len) {
            chars[index] = (char) (chars[index] ^ xorKey & mask);
            ++xorKey;
            ++index;
        }

        return String.valueOf(chars, 0, len).intern();
    }
}
