/*
 * Deletes files on a background thread. doInBackground tries every path and combines the results
 * into one flag, and onPostExecute passes that flag to the optional callback on the main thread.
 */
package net.mivorio.dev694783.app739145;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background, then tells its callback on the main
 * thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // &= does not short-circuit, so one failure does not skip the rest. A path with no
            // file counts as a failure; an empty path list gives true.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null)
            callback.onDeleted(succeeded);
    }
}
