/*
 * Translates text on the device with ML Kit and reports the outcome as a Result instead of
 * throwing. The function maps both language tags to ML Kit language codes and confirms that each
 * language's model is already downloaded. It then builds a translator for that pair, uses it for a
 * single call and closes it. Any exception along the way is printed and returned as a failure.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions

fun offlineTranslate(sourceLanguage: String, targetLanguage: String, text: String): Result<String> {
    try {
        val sourcelang = TranslateLanguage.fromLanguageTag(sourceLanguage)
        val targetlang = TranslateLanguage.fromLanguageTag(targetLanguage)
        // fromLanguageTag returns null for a tag ML Kit cannot translate. The message names both
        // tags because it does not say which one failed.
        if (sourcelang == null || targetlang == null) {
            return Result.failure(Exception("not support language:$sourceLanguage or $targetLanguage"))
        }
        val model = TranslateRemoteModel.Builder(sourcelang).build()
        val modelManager = RemoteModelManager.getInstance()
        // Models are only checked here, never downloaded. The source is checked first, so if both
        // models are missing only the source is reported.
        if (!Tasks.await(modelManager.isModelDownloaded(model))) {
            return Result.failure(Exception("$sourceLanguage model is not download"))
        }
        val targetModel = TranslateRemoteModel.Builder(targetlang).build()
        if (!Tasks.await(modelManager.isModelDownloaded(targetModel))) {
            return Result.failure(Exception("$targetLanguage model is not download"))
        }
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(sourcelang)
            .setTargetLanguage(targetlang)
            .build()
        val translator: Translator = Translation.getClient(options)
        // Tasks.await blocks the calling thread until the task finishes and throws if called on
        // the main thread, so this function must run on a background thread.
        // The client is closed whether translate succeeds or throws.
        val translation = try {
            Tasks.await(translator.translate(text))
        } finally {
            translator.close()
        }
        return Result.success(translation)
    } catch (e: Exception) {
        e.printStackTrace()
        return Result.failure(e)
    }
}
