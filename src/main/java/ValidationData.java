/*
 * Decodes a validation record from a byte array into static fields and offers string helpers:
 * building a query URL from validUrl, pulling the n-th href value out of markup, taking the
 * directory part of a path and inserting port 80 into an absolute URL. parse fills the fields in
 * stream order, so after a failed read only the fields before the failure are updated.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ValidationData {
    public static boolean loaded = false;

    public static byte version = -1;

    public static String title = null;

    public static String author = null;

    public static byte count = -1;

    public static byte[] data;

    public static String url = null;

    public static String note = null;

    public static String validUrl = "http://wap2.gameportal.example/cm/gamevalid";

    /**
     * Appends gd, gs and gn as query parameters in that order; the values are not escaped.
     */
    public static final String buildUrl(int gd, int gs, int gn) {
        return validUrl + "?gd=" + gd + "&gs=" + gs + "&gn=" + gn;
    }
    /**
     * Layout: one skipped byte, version, title, author, a count byte and that many bytes, then url
     * and note. Returns -1 for empty input, -99 when any read fails (including a negative count),
     * otherwise the version byte.
     */
    public static final int parse(byte[] data) {
        DataInputStream in = ValidationData.openStream(data);
        if (data.length == 0) {
            return -1;
        }
        try {
            in.readByte();
            version = in.readByte();
            title = in.readUTF();
            author = in.readUTF();
            count = in.readByte();
            ValidationData.data = new byte[count];
            for (int i = 0; i < count; ++i) {
                ValidationData.data[i] = in.readByte();
            }
            url = in.readUTF();
            note = in.readUTF();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -99;
        }
        ValidationData.closeStream(in);
        return version;
    }

    /**
     * Returns the prefix up to and including the last '/': for "a/b/c.txt" the loop leaves "c.txt"
     * and the result is "a/b/". Without a slash the result is empty.
     */
    public static final String parentDir(String string) {
        String string2 = string;
        if (string.indexOf("/") < 0) {
            return "";
        }
        while (string2.indexOf("/") >= 0) {
            string2 = string2.substring(string2.indexOf("/") + 1);
        }
        return string.substring(0, string.length() - string2.length());
    }

    // Returns the value of the n-th (0-based) href attribute, or "None" if there is none.
    public static final String findHref(String string, int n) {
        // Normalising first lets ` href = "x"` match the fixed ` href="` pattern. The loop skips n
        // occurrences, then the next one is cut at its closing quote and &amp; is decoded, so n 0
        // on ` href="p?a=1&amp;b=2"` gives p?a=1&b=2.
        String string2 = " href=\"";
        String string3 = "\"";
        string = ValidationData.stripHrefs(string);
        for (int i = 0; i < n; ++i) {
            int index;
            if ((index = string.indexOf(string2)) < 0) {
                return "None";
            }
            string = string.substring(index + string2.length());
        }
        int index2;
        if ((index2 = string.indexOf(string2)) < 0) {
            return "None";
        }
        string = string.substring(index2 + string2.length());
        final int index = string.indexOf(string3);
        if (index < 0) {
            return "None";
        }
        string = string.substring(0, index);
        string = decodeAmp(string);
        return string;
    }

    // Removes the whitespace around '=' after each " href".
    private static String stripHrefs(String s) {
        String s2 = " href";
        int indexOf;
        String substring = "";
        while ((indexOf = s.indexOf(s2)) >= 0) {
            // 5 is the length of " href"; the rest is trimmed, which also drops trailing
            // whitespace from the end of the input.
            substring += s.substring(0, indexOf + 5);
            s = s.substring(indexOf + 5, s.length()).trim();
            if (s.startsWith("=")) {
                substring += "=";
                s = s.substring(1, s.length()).trim();
            }
        }
        return substring + s;
    }

    private static String decodeAmp(String s) {
        return replaceAll(s, "&amp;", "&");
    }

    private static String replaceAll(final String s, final String s2, final String s3) {
        if (s.indexOf(s2) < 0) {
            return s;
        }
        String s4 = s;
        String s5 = "";
        // At most 1000 occurrences are replaced.
        for (int i = 0; i < 1000; ++i) {
            final int index;
            if ((index = s4.indexOf(s2)) < 0) {
                s5 += s4;
                break;
            }
            s5 += s4.substring(0, index) + s3;
            s4 = s4.substring(index + s2.length());
        }
        return s5;
    }

    public static final String withPort(String absURL) {
        if (absURL.indexOf(":80") >= 0) {
            return absURL;
        }
        int offset = absURL.indexOf("/", "http://".length());
        if (offset < 0) {
            return "";
        }
        return absURL.substring(0, offset) + ":80" + absURL.substring(offset);
    }

    private static DataInputStream openStream(byte[] buffer) {
        try {
            return new DataInputStream(new ByteArrayInputStream(buffer));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Close failures are ignored.
     */
    private static void closeStream(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ex) {
        }
    }
}
