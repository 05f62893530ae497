package com.fenvanix.wisconsinusa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports the result on the main thread.
 * Usage: new FileDeleteTask(callback).execute(path, ...).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told on the main thread whether every file is gone.
     */
    public interface DeleteCallback
    {
        void onDeleted(boolean pSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback pCallback)
    {
        callback = pCallback;
    }

    /**
     * A path counts as deleted when delete() succeeds or the file no longer exists afterwards.
     * Null or empty paths fail.
     */
    @Override
    protected Boolean doInBackground(String... pPaths)
    {
        boolean success = (pPaths != null) && (pPaths.length > 0);
        if (success)
        {
            for (String path : pPaths)
            {
                if ((path == null) || (path.length() == 0))
                {
                    success = false;
                    continue;
                }
                File file = new File(path);
                if (!file.delete() && file.exists())
                {
                    success = false;
                }
            }
        }
        return(success);
    }

    @Override
    protected void onPostExecute(Boolean pResult)
    {
        if (callback != null)
        {
            callback.onDeleted((pResult != null) && pResult);
        }
    }
}
