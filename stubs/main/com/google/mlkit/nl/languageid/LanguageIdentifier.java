// Stand-in for ML Kit language identification (not served). It tells the language from the script
// most of the text's letters are written in (Latin is taken for English), and answers "und" for a
// text without letters, as the real one does when it can't tell.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.Character.UnicodeScript;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class LanguageIdentifier {
    private static final Map<UnicodeScript, String> LANGUAGES = new EnumMap<>(UnicodeScript.class);

    static {
        LANGUAGES.put(UnicodeScript.LATIN, "en");
        LANGUAGES.put(UnicodeScript.HAN, "zh");
        LANGUAGES.put(UnicodeScript.HIRAGANA, "ja");
        LANGUAGES.put(UnicodeScript.KATAKANA, "ja");
        LANGUAGES.put(UnicodeScript.HANGUL, "ko");
        LANGUAGES.put(UnicodeScript.CYRILLIC, "ru");
        LANGUAGES.put(UnicodeScript.GREEK, "el");
        LANGUAGES.put(UnicodeScript.ARABIC, "ar");
        LANGUAGES.put(UnicodeScript.HEBREW, "he");
        LANGUAGES.put(UnicodeScript.THAI, "th");
        LANGUAGES.put(UnicodeScript.DEVANAGARI, "hi");
    }

    public Task<String> identifyLanguage(String text) {
        Map<String, Integer> counts = new HashMap<>();
        String best = "und";
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            // An unlisted script counts for nothing: Tamil text gives und here, but ta from ML
            // Kit.
            String language = LANGUAGES.get(UnicodeScript.of(text.codePointAt(i)));
            if (language != null && counts.merge(language, 1, Integer::sum) > counts.getOrDefault(best, 0)) {
                best = language;
            }
        }
        return Tasks.forResult(best);
    }

    public void close() {
    }
}
