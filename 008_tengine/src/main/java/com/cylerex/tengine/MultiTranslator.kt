/*
 * Translates a list of models in three tiers: stored translations first, then on-device ML Kit
 * translation, then server batches through MultiTextTranslator. Each tier writes into the models'
 * translation field and filters out the ones it resolved, so later tiers only see what is left.
 * Offline and online results are saved with storeTranslation. Every ML Kit step blocks on
 * Tasks.await, so these functions must not run on the main thread. The same list that was passed
 * in is returned.
 */
package com.cylerex.tengine

import android.content.Context
import android.text.TextUtils
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.cylerex.tengine.store.readTranslation
import com.cylerex.tengine.store.storeTranslation

/**
 * 翻译结果保存在{@code MultiTransModel}的{translation}属性中
 *
 * 如果不设置翻译的源语言的话，不会进行离线翻译
 */
fun Context.multiTranslate(models:List<MultiTransModel>, serverAppKey: String?, serverAppSecret: String?):List<MultiTransModel>{
    try {
        // Keeps models whose stored translation is null or empty. A non-null stored value is
        // copied into the model even when it is empty, and that model is still queried.
        var modelsNeedToQuery = models.filter {
            val translation = readTranslation(this,it.sourceLanguage, it.targetLanguage, it.text)
            translation?.let { stored ->
                it.translation = stored
            }
            TextUtils.isEmpty(translation)
        }

        // for offline
        modelsNeedToQuery = modelsNeedToQuery.filter { multiTransModel ->
            val result =
                if (multiTransModel.sourceLanguage == null){
                    // With no source language the model skips offline translation and stays in the
                    // list for the online tier.
                    true
                }else{
                    val elResult =
                        offlineTranslate(
                            multiTransModel.sourceLanguage!!,
                            multiTransModel.targetLanguage,
                            multiTransModel.text
                        )
                    val translation = elResult.getOrNull()
                    // On failure this sets the translation to null.
                    multiTransModel.translation = translation
                    if (elResult.isSuccess && translation != null) {
                        storeTranslation(
                            this,
                            multiTransModel.sourceLanguage, multiTransModel.targetLanguage,
                            multiTransModel.text, translation
                        )
                    }
                    // Only models whose offline attempt failed go on to the online tier.
                    elResult.isFailure
                }

            result
        }

        // for online
        if (modelsNeedToQuery.isEmpty() || serverAppKey == null|| serverAppSecret == null) {
            return models
        }
        // Grouping by the (source, target) pair turns two en→fr items and one null→fr item into
        // two batches. The lambda parameter shadows the outer list.
        modelsNeedToQuery.groupBy { it.sourceLanguage to it.targetLanguage }.values.forEach { modelsNeedToQuery ->
            // One server batch per pair of source and target languages. A null source is passed on
            // as it stands.
            val sourceLang = modelsNeedToQuery.firstOrNull()?.sourceLanguage
            val targetLang = modelsNeedToQuery.first().targetLanguage
            val queries = modelsNeedToQuery.map { it.text } as ArrayList<String>
            val translator = MultiTextTranslator.Builder(applicationContext)
                .setAppKey(serverAppKey)
                .setSecret(serverAppSecret)
                .setSourceLanguage(sourceLang)
                .setTargetLanguage(targetLang)
                .setTexts(queries)
                .build()

            val res = translator.execute()
            if (res.isSuccess) {
                // Results are matched to models by index, so translations[i] belongs to
                // queries[i]. On failure or a count mismatch, the whole batch is left untranslated
                // and nothing is stored.
                if (res.translations.size == modelsNeedToQuery.size) {
                    res.translations.forEachIndexed { index, s ->
                        val translation = modelsNeedToQuery[index]
                        translation.translation = s
                        storeTranslation(
                            this,
                            translation.sourceLanguage,
                            translation.targetLanguage,
                            translation.text,
                            s
                        )
                    }
                }
            }
        }
    }catch (e:Exception){
        // Any exception stops all remaining work. The caller then gets the models with whatever
        // results were set before it.
        e.printStackTrace()
    }
    return models
}

/**
 * Returns success with the translated text, or a failure carrying the reason. Exceptions are
 * caught and returned as failures, not thrown.
 */
fun offlineTranslate(sourceLanguage:String, targetLanguage:String, text:String):Result<String>{
    return try{
        // fromLanguageTag returns null for tags ML Kit does not support.
        val source = TranslateLanguage.fromLanguageTag(sourceLanguage)
        val target = TranslateLanguage.fromLanguageTag(targetLanguage)
        if (source!= null && target!= null){
            // Both language models must already be downloaded to translate offline.
            val remoteModelManager = RemoteModelManager.getInstance()
            // The source model is checked first. If it is missing, the target model is never
            // checked.
            val sourceExitTask = remoteModelManager.isModelDownloaded(
                TranslateRemoteModel.Builder(source).build()
            )
            val result = Tasks.await(sourceExitTask)
            if (result){
                val targetExitTask = remoteModelManager.isModelDownloaded(
                    TranslateRemoteModel.Builder(target).build()
                )
                val result = Tasks.await(targetExitTask)
                if (result){
                    val translatorOptions = TranslatorOptions.Builder()
                        .setSourceLanguage(source)
                        .setTargetLanguage(target)
                        .build()
                    val translator = Translation.getClient(translatorOptions)
                    val elTransTask = translator.translate(text)
                    // The client is closed once the await returns or throws.
                    val result = try {
                        Tasks.await(elTransTask)
                    } finally {
                        translator.close()
                    }
                    Result.success(result)
                }else{
                    Result.failure(Exception("$targetLanguage model is not download"))
                }
            }else{
                Result.failure(Exception("$sourceLanguage model is not download"))
            }
        }else{
            Result.failure(Exception("not support language:$sourceLanguage or $targetLanguage"))
        }
    }catch (e:Exception){
        // Also reached when an awaited task fails or the wait is interrupted.
        e.printStackTrace()
        Result.failure(e)
    }
}
