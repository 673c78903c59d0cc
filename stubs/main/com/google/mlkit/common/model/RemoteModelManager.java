// Stand-in for ML Kit's model manager (not served). "Downloading" a translation model writes a marker
// file in the running application's no-backup folder, where isModelDownloaded finds it, so models
// stay with the app's data as real ones do.
package com.google.mlkit.common.model;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import java.io.File;
import java.io.IOException;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
        // conditions is never read; ML Kit holds the download until they are met.
        try {
            File file = file(model.getLanguage());
            file.getParentFile().mkdirs();
            file.createNewFile();
            return Tasks.forResult(null);
        } catch (IOException | ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> isModelDownloaded(TranslateRemoteModel model) {
        try {
            return Tasks.forResult(file(model.getLanguage()).exists());
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
    }

    private static File file(String language) throws ReflectiveOperationException {
        Context app = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        return new File(new File(app.getNoBackupFilesDir(), "mlkit_translate"), language);
    }
}
