// Stand-in for the JChineseConvertor library (taobe.tec.jcc): simplified to traditional Chinese,
// handed on to the platform's ICU transliterator ("Hans-Hant").
package taobe.tec.jcc;

import android.icu.text.Transliterator;

public class JChineseConvertor {

    private static JChineseConvertor instance;

    private final Transliterator s2t = Transliterator.getInstance("Hans-Hant");

    private JChineseConvertor() {
    }

    public static synchronized JChineseConvertor getInstance() {
        if (instance == null) {
            instance = new JChineseConvertor();
        }
        return instance;
    }

    /** Simplified to traditional. */
    public String s2t(String text) {
        return text == null ? null : s2t.transliterate(text);
    }
}
