/*
 * Runs one offline translation for a Trans request through TranslateFlow and writes the outcome
 * back into that same Trans object. The app's two-letter codes become ML Kit language constants
 * through toFirebaseTranslateLanguage: a target with no match ends at once with an error, a known
 * source goes to translate, and an unknown source goes to autoTranslate. Each step result the flow
 * emits is mapped onto trans.result, and a detected language is turned back into an app code by
 * firebaseTranslateLanguageToLANG.
 */
package com.cylerex.tengine.offline

import com.google.mlkit.nl.translate.TranslateLanguage
import com.cylerex.tengine.Trans
import io.reactivex.Flowable

/**
 * Returns a Flowable that emits the same trans instance once per TranslateFlow result, so a
 * subscriber sees that object change as the steps come in. For example, trans.to = "ja" maps to
 * TranslateLanguage.JAPANESE and the flow runs, while a target code missing from the table skips
 * TranslateFlow and emits one ERROR_OTHER result with no error message. The final true passed to
 * translate and autoTranslate is fixed for every call.
 */
fun TranslateFlow.startOfflineTranslate(trans: Trans, downloadModelIfNeeded: Boolean = false) =
    trans.to.toFirebaseTranslateLanguage()?.let { targetLanguageCode ->
        val text = trans.text
        // Maps one flow result onto trans.result and returns trans itself, so every emission
        // carries the same object and only its latest result.
        val callback: (TranslateFlow.Result) -> Trans = { result ->
            when (result.code) {
                // Every error branch builds the same ERROR_OTHER result tagged "offline", carrying
                // the exception's localized message or null when the result has no exception.
                TranslateFlow.ERROR_IDENTIFY_LANGUAGE -> {
                    trans.result = Trans.Result(
                        code = Trans.ERROR_OTHER,
                        errorMessage = result.exception?.localizedMessage,
                        source = "offline",
                    )
                }
                // Leaves trans.result as it was, so this emission repeats whatever result trans
                // held before, possibly none.
                TranslateFlow.SUCCESS_IDENTIFY_LANGUAGE -> {
                    //nothing
                }
                TranslateFlow.ERROR_TRANSLATE -> {
                    trans.result = Trans.Result(
                        code = Trans.ERROR_OTHER,
                        errorMessage = result.exception?.localizedMessage,
                        source = "offline",
                    )
                }
                TranslateFlow.SUCCESS_TRANSLATE -> {
                    // detectLang is filled only when the flow reports an identified language. That
                    // tag must pass ML Kit's fromLanguageTag and then appear in the reverse table,
                    // or detectLang stays null.
                    trans.result = Trans.Result(
                        code = Trans.SUCCESS,
                        translation = result.translation,
                        detectLang = result.identifyLanguageCode?.let { language ->
                            TranslateLanguage.fromLanguageTag(language)?.firebaseTranslateLanguageToLANG()
                        },
                        source = "offline"
                    )
                }
                TranslateFlow.ERROR_DOWNLOAD_MODE -> {
                    trans.result = Trans.Result(
                        code = Trans.ERROR_OTHER,
                        errorMessage = result.exception?.localizedMessage,
                        source = "offline",
                    )
                }
                // As with language identification, a finished model download changes nothing and
                // passes trans on unchanged.
                TranslateFlow.SUCCESS_DOWNLOAD_MODE -> {
                    //nothing
                }
                TranslateFlow.ERROR_NOT_SUPPORT_LANGUAGE -> {
                    trans.result = Trans.Result(
                        code = Trans.ERROR_OTHER,
                        errorMessage = result.exception?.localizedMessage,
                        source = "offline",
                    )
                }
                else -> {
                    // Any code not listed above is reported the same way as the known errors.
                    trans.result = Trans.Result(
                        code = Trans.ERROR_OTHER,
                        errorMessage = result.exception?.localizedMessage,
                        source = "offline",
                    )
                }
            }

            trans
        }

        // A source code with no table entry falls through to autoTranslate, which is given only
        // the target and the text.
        trans.from.toFirebaseTranslateLanguage()?.let { languageCode ->
            translate(
                languageCode,
                targetLanguageCode,
                text,
                downloadModelIfNeeded,
                true
            ).map(callback)
        } ?: autoTranslate(
            targetLanguageCode,
            text,
            downloadModelIfNeeded,
            true
        ).map(callback)
    } ?: Flowable.just(trans.apply {
        // No exception exists on this path, so the error result has no message.
        trans.result = Trans.Result(
            code = Trans.ERROR_OTHER,
            source = "offline",
        )
    })

/**
 * Reverse of toFirebaseTranslateLanguage, holding the same pairs with key and value swapped. The
 * receiver is expected to be a TranslateLanguage constant, and any other string gives null. The
 * map is rebuilt on every call.
 */
fun @receiver:TranslateLanguage.Language String.firebaseTranslateLanguageToLANG(): String? = hashMapOf(
    TranslateLanguage.AFRIKAANS to "af",
    TranslateLanguage.ARABIC to "ar",
    TranslateLanguage.BELARUSIAN to "be",
    TranslateLanguage.BULGARIAN to "bg",
    TranslateLanguage.BENGALI to "bn",
    TranslateLanguage.CATALAN to "ca",
    TranslateLanguage.CZECH to "cs",
    TranslateLanguage.WELSH to "cy",
    TranslateLanguage.DANISH to "da",
    TranslateLanguage.GERMAN to "de",
    TranslateLanguage.GREEK to "el",
    TranslateLanguage.ENGLISH to "en",
    TranslateLanguage.ESPERANTO to "eo",
    TranslateLanguage.SPANISH to "es",
    TranslateLanguage.ESTONIAN to "et",
    TranslateLanguage.PERSIAN to "fa",
    TranslateLanguage.FINNISH to "fi",
    TranslateLanguage.FRENCH to "fr",
    TranslateLanguage.IRISH to "ga",
    TranslateLanguage.GALICIAN to "gl",
    TranslateLanguage.GUJARATI to "gu",
    TranslateLanguage.HEBREW to "he",
    TranslateLanguage.HINDI to "hi",
    TranslateLanguage.CROATIAN to "hr",
    TranslateLanguage.HAITIAN_CREOLE to "ht",
    TranslateLanguage.HUNGARIAN to "hu",
    TranslateLanguage.INDONESIAN to "id",
    TranslateLanguage.ICELANDIC to "is",
    TranslateLanguage.ITALIAN to "it",
    TranslateLanguage.JAPANESE to "ja",
    TranslateLanguage.GEORGIAN to "ka",
    TranslateLanguage.KANNADA to "kn",
    TranslateLanguage.KOREAN to "ko",
    TranslateLanguage.LITHUANIAN to "lt",
    TranslateLanguage.LATVIAN to "lv",
    TranslateLanguage.MACEDONIAN to "mk",
    TranslateLanguage.MARATHI to "mr",
    TranslateLanguage.MALAY to "ms",
    TranslateLanguage.MALTESE to "mt",
    TranslateLanguage.DUTCH to "nl",
    TranslateLanguage.NORWEGIAN to "no",
    TranslateLanguage.POLISH to "pl",
    TranslateLanguage.PORTUGUESE to "pt",
    TranslateLanguage.ROMANIAN to "ro",
    TranslateLanguage.RUSSIAN to "ru",
    TranslateLanguage.SLOVAK to "sk",
    TranslateLanguage.SLOVENIAN to "sl",
    TranslateLanguage.ALBANIAN to "sq",
    TranslateLanguage.SWEDISH to "sv",
    TranslateLanguage.SWAHILI to "sw",
    TranslateLanguage.TAMIL to "ta",
    TranslateLanguage.TELUGU to "te",
    TranslateLanguage.THAI to "th",
    TranslateLanguage.TAGALOG to "tl",
    TranslateLanguage.TURKISH to "tr",
    TranslateLanguage.UKRAINIAN to "uk",
    TranslateLanguage.URDU to "ur",
    TranslateLanguage.VIETNAMESE to "vi",
    TranslateLanguage.CHINESE to "zh",
)[this]

/**
 * Exact, case-sensitive lookup of an app language code, so "en" matches but "EN" returns null. A
 * null result makes startOfflineTranslate fail for a target, or switch to auto-detection for a
 * source.
 */
fun String.toFirebaseTranslateLanguage(): String? = hashMapOf(
    "af" to TranslateLanguage.AFRIKAANS,
    "ar" to TranslateLanguage.ARABIC,
    "be" to TranslateLanguage.BELARUSIAN,
    "bg" to TranslateLanguage.BULGARIAN,
    "bn" to TranslateLanguage.BENGALI,
    "ca" to TranslateLanguage.CATALAN,
    "cs" to TranslateLanguage.CZECH,
    "cy" to TranslateLanguage.WELSH,
    "da" to TranslateLanguage.DANISH,
    "de" to TranslateLanguage.GERMAN,
    "el" to TranslateLanguage.GREEK,
    "en" to TranslateLanguage.ENGLISH,
    "eo" to TranslateLanguage.ESPERANTO,
    "es" to TranslateLanguage.SPANISH,
    "et" to TranslateLanguage.ESTONIAN,
    "fa" to TranslateLanguage.PERSIAN,
    "fi" to TranslateLanguage.FINNISH,
    "fr" to TranslateLanguage.FRENCH,
    "ga" to TranslateLanguage.IRISH,
    "gl" to TranslateLanguage.GALICIAN,
    "gu" to TranslateLanguage.GUJARATI,
    "he" to TranslateLanguage.HEBREW,
    "hi" to TranslateLanguage.HINDI,
    "hr" to TranslateLanguage.CROATIAN,
    "ht" to TranslateLanguage.HAITIAN_CREOLE,
    "hu" to TranslateLanguage.HUNGARIAN,
    "id" to TranslateLanguage.INDONESIAN,
    "is" to TranslateLanguage.ICELANDIC,
    "it" to TranslateLanguage.ITALIAN,
    "ja" to TranslateLanguage.JAPANESE,
    "ka" to TranslateLanguage.GEORGIAN,
    "kn" to TranslateLanguage.KANNADA,
    "ko" to TranslateLanguage.KOREAN,
    "lt" to TranslateLanguage.LITHUANIAN,
    "lv" to TranslateLanguage.LATVIAN,
    "mk" to TranslateLanguage.MACEDONIAN,
    "mr" to TranslateLanguage.MARATHI,
    "ms" to TranslateLanguage.MALAY,
    "mt" to TranslateLanguage.MALTESE,
    "nl" to TranslateLanguage.DUTCH,
    "no" to TranslateLanguage.NORWEGIAN,
    "pl" to TranslateLanguage.POLISH,
    "pt" to TranslateLanguage.PORTUGUESE,
    "ro" to TranslateLanguage.ROMANIAN,
    "ru" to TranslateLanguage.RUSSIAN,
    "sk" to TranslateLanguage.SLOVAK,
    "sl" to TranslateLanguage.SLOVENIAN,
    "sq" to TranslateLanguage.ALBANIAN,
    "sv" to TranslateLanguage.SWEDISH,
    "sw" to TranslateLanguage.SWAHILI,
    "ta" to TranslateLanguage.TAMIL,
    "te" to TranslateLanguage.TELUGU,
    "th" to TranslateLanguage.THAI,
    "tl" to TranslateLanguage.TAGALOG,
    "tr" to TranslateLanguage.TURKISH,
    "uk" to TranslateLanguage.UKRAINIAN,
    "ur" to TranslateLanguage.URDU,
    "vi" to TranslateLanguage.VIETNAMESE,
    "zh" to TranslateLanguage.CHINESE,
)[this]
