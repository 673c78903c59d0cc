/*
 * Translates a batch of MultiTransModel entries in three tiers: first a local cache lookup, then
 * an offline provider, then a server request through MultiTextTranslator. Each model's translation
 * is set in place and the same list is returned, so callers read results from the models they
 * passed in. Results from the offline and server tiers are written back with storeTranslation, so
 * later calls can be answered from the cache.
 */
package com.cylerex.tengine

import android.content.Context
import android.content.pm.ApplicationInfo
import android.text.TextUtils
import android.util.Log
import com.cylerex.tengine.store.readTranslation
import com.cylerex.tengine.store.storeTranslation
import com.zaz.translate.offline.translate.provider.OfflineTranslateProvider
import java.util.ServiceLoader

suspend fun Context.multiTranslate(
    models: List<MultiTransModel>, serverAppKey: String?, serverAppSecret: String?
): List<MultiTransModel> {
    try {
        val needNetworkTransList = ArrayList<MultiTransModel>()
        run {
            models.forEach { model ->
                //多缓存，查询本地缓存
                var translation = readTranslation(
                    this, model.sourceLanguage, model.targetLanguage, model.text
                )
                if (translation != null) {
                    model.translation = translation
                }
                // An empty cached string is still assigned but counts as a miss, so that model
                // goes on to the offline and server tiers.
                if (TextUtils.isEmpty(translation)) {
                    //本地缓存没有，添加到网络请求列表
                    needNetworkTransList.add(model)
                }
            }
        }

        needNetworkTransList.let { needNetworkTransList ->
            val needServerTransList = ArrayList<MultiTransModel>()
            // 先本地查询
            needNetworkTransList.forEach { model ->
                if (model.sourceLanguage == null) {
                    //没有源语言，交给服务端翻译
                    needServerTransList.add(model)
                    return@forEach
                }
                model.sourceLanguage?.let {
                    val translation = offlineTranslate(
                        it, model.targetLanguage, model.text
                    )
                    // This is assigned before the success check, so a failed offline attempt
                    // leaves the translation null.
                    model.translation = translation.getOrNull()
                    if (!translation.isSuccess || translation.getOrNull() == null) {
                        needServerTransList.add(model)
                    } else {
                        storeTranslation(
                            this, model.sourceLanguage, model.targetLanguage, model.text, translation.getOrNull()
                        )
                    }
                }
            }

            Log.d(
                "MultiTranslate",
                "needNetworkTransList=$needServerTransList serverAppKey=$serverAppKey  serverAppSecret=${if (serverAppSecret != null) "***" else null}"
            )
            // Server requests need both the key and the secret; without them, models the offline
            // tier could not handle keep a null translation.
            if (needServerTransList.isNotEmpty() && serverAppKey != null && serverAppSecret != null) {
                // groupBy keeps the input order within each group, so response index i matches the
                // i-th model of that group. For example, A(fr), B(de) and C(fr) give the groups
                // [A, C] and [B], and a two-item fr response fills A and then C.
                needServerTransList.groupBy { it.targetLanguage }.values.forEach { needServerTransList ->
                    val transList = arrayListOf<String>()
                    // One request per target language carries its pending texts, and the source is
                    // left unset for the server to detect.
                    val targetLang = needServerTransList[0].targetLanguage
                    for (model in needServerTransList) {
                        transList.add(model.text)
                    }
                    val translator = MultiTextTranslator.Builder(applicationContext)
                        .setAppKey(serverAppKey)
                        .setSecret(serverAppSecret)
                        .setSourceLanguage(null)
                        .setTargetLanguage(targetLang)
                        .setTexts(transList)
                        .build()
                    val result = translator.execute()
                    Log.d("MultiTranslate",  "result=${result.isSuccess} translations.size=${result.translations.size}  needNetworkTransList.size=${needServerTransList.size}")
                    // If the request fails or the count of translations differs from the count of
                    // texts, the whole group stays unfilled and nothing is cached.
                    if (result.isSuccess && result.translations.size == needServerTransList.size) {
                        if (result.translations.size == needServerTransList.size) {
                            for ((index, networkTranslated) in result.translations.withIndex()) {
                                val origin = needServerTransList[index]
                                origin.translation = networkTranslated
                                // The source language stored here may be null, because the server
                                // detected it rather than the caller giving it.
                                storeTranslation(this, origin.sourceLanguage, origin.targetLanguage, origin.text, networkTranslated)
                            }
                        }
                    }
                }
            }
        }

        return models
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("MultiTranslate", "error:" + e.message, e)
        return models
    }
}

/**
 * Uses only the first provider that ServiceLoader yields. If none is installed, it returns a
 * failure, which multiTranslate answers by sending the text to the server.
 */
fun offlineTranslate(sourceLanguage: String, targetLanguage: String, text: String): Result<String> {
    val serviceLoader =
        ServiceLoader.load(OfflineTranslateProvider::class.java, OfflineTranslateProvider::class.java.classLoader)
    val iterator = serviceLoader.iterator()
    if (iterator.hasNext()) {
        val offlineTranslate = iterator.next()
        return offlineTranslate.offlineTranslate(sourceLanguage, targetLanguage, text)
    } else {
        return Result.failure(Exception("offline module uninstalled"))
    }
}

private fun log(context: Context, tag: String = "HiTranslate", message: String, throwable: Throwable? = null) {
    context.run {
        // Logs only when the app is built debuggable or when the tag is loggable at DEBUG level.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 || Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, throwable)
        }
    }
}
