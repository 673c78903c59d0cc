/*
 * Starts the translator's model download and attaches the given success and failure listeners to
 * the download task. Whether the download needs Wi-Fi is read from the subscriber.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translator

/**
 * A callable task for downloading machine-learning models.
 */
internal class DownloadModelTask(private val outer: TranslateSubscriber,
                                 private val translator: Translator,
                                 private val downloadSuccessListener: OnSuccessListener<Void>,
                                 private val downloadFailureListener: OnFailureListener):
    () -> Task<Void> {
    override fun invoke(): Task<Void> {
        // With the flag set, explicit conditions limit the download to Wi-Fi; otherwise the
        // overload without arguments is used.
        return if (outer.downloadModelRequireWifi) {
            val conditions = DownloadConditions.Builder()
                .requireWifi()
                .build()
            translator.downloadModelIfNeeded(conditions)
        } else {
            // Both listeners are attached to whichever task was created, and that same task is
            // returned.
            translator.downloadModelIfNeeded()
        }.addOnSuccessListener(downloadSuccessListener)
            .addOnFailureListener(downloadFailureListener)
    }
}
