package brinetor.tgjm.cn;

/**
 * Stand-in for the distributor splash's decoder. The splash resource /tgjm keeps its URL and logo
 * in an encoding that this project does not decode, and no /tgjm is shipped, so this class decodes
 * nothing: it hands back the bytes of the string unchanged.
 */
public class Decoder {

    /**
     * Returns the string's bytes in the platform default encoding, unchanged.
     */
    public static byte[] decode(String s) {
        return s.getBytes();
    }
}
