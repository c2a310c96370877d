// Stand-in for the platform's simplified/traditional Chinese converter: no conversion table here, the text is
// returned as it is.
package kd.bos.lang;

public class STConverter {
    public static String sc2tc(String text) {
        return text;
    }
}
