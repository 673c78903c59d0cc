// Stand-in for ML Kit on-device translation (not served). Like the real one it translates only once
// the models of both languages are on the device (RemoteModelManager); its "translation" is a rule
// computed from the input: the text behind the language pair, as in "[en>de] hello".
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

public class Translator {
    private final String source;
    private final String target;

    Translator(TranslatorOptions options) {
        source = options.sourceLanguage;
        target = options.targetLanguage;
    }

    public Task<String> translate(String text) {
        RemoteModelManager models = RemoteModelManager.getInstance();
        for (String language : new String[] {source, target}) {
            if (!models.isModelDownloaded(new TranslateRemoteModel.Builder(language).build()).getResult()) {
                return Tasks.forException(
                        new IllegalStateException("Translation model for " + language + " is not downloaded"));
            }
        }
        return Tasks.forResult("[" + source + ">" + target + "] " + text);
    }

    public Task<Void> downloadModelIfNeeded() {
        return downloadModelIfNeeded(new DownloadConditions.Builder().build());
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        RemoteModelManager models = RemoteModelManager.getInstance();
        models.download(new TranslateRemoteModel.Builder(source).build(), conditions);
        return models.download(new TranslateRemoteModel.Builder(target).build(), conditions);
    }

    public void close() {
    }
}
