package jp.rendalio.mephotowidget;

/**
 * String helpers shared by the Picasa feed classes.
 */
public class PicasaUtil {

    /**
     * Replaces every literal occurrence of from in src with to. The patterns hold "{", "$" and
     * "\", so they are not taken as regular expressions.
     */
    public String replaceString(String src, String from, String to) {
        return src.replace(from, to);
    }
}
