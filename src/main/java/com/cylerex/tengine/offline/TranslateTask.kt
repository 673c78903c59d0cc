/*
 * Translates the subscriber's text with the given translator and attaches the success and failure
 * listeners to the resulting task.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.nl.translate.Translator

/**
 * A callable task for translating texts.
 */
internal class TranslateTask(private val outer: TranslateSubscriber,
                             private val translator: Translator,
                             private val translateSuccessListener: OnSuccessListener<String>,
                             private val translateFailureListener: OnFailureListener):
    () -> Task<String> {
    /**
     * The subscriber calls this directly or hands it to the download success listener. The task is
     * returned so callers can chain on it.
     */
    override fun invoke(): Task<String> {
        return translator.translate(outer.text)
            .addOnSuccessListener(translateSuccessListener)
            .addOnFailureListener(translateFailureListener)
    }
}
