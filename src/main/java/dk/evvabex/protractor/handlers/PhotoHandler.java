/*
 * Each SaveImage call starts its own SavePicture task, so several saves can run at the same time.
 * The byte-array overload wraps its data in a stream, so both overloads share one copy path. The
 * task's background step writes the file and returns it, or returns null on failure. Its UI-thread
 * step then decides whether anything is reported.
 */
package dk.evvabex.protractor.handlers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import dk.evvabex.protractor.interfaces.AsyncResponse;
import dk.evvabex.protractor.objects.SessionProvider;
import dk.evvabex.protractor.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a picture to a new file in the app's picture folder off the UI thread, then hands the
 * file to delegate on the UI thread, marking the project's thumbnail out of date.
 */
public class PhotoHandler {

    /**
     * Read only when a task finishes, so it can be set after SaveImage is called. If it is null at
     * that moment, the file is not reported and the thumbnail flag is left unchanged.
     */
    public AsyncResponse delegate;

    private Context c;
    private SessionProvider sessionProvider;

    public PhotoHandler(Context context, SessionProvider sessionProvider) {
        c = context;
        this.sessionProvider = sessionProvider;
    }

    public void SaveImage(byte[] data) {
        SaveImage(new ByteArrayInputStream(data));
    }

    public void SaveImage(InputStream inputStream) {
        new SavePicture().execute(inputStream);
    }

    private class SavePicture extends AsyncTask<InputStream, Void, File> {

        @Override
        protected File doInBackground(InputStream... params) {
            File dir = c.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            // Named by the millisecond clock, so file names sort in save order.
            File picture = new File(dir, System.currentTimeMillis() + ".jpg");
            try {
                FileUtil.copy(params[0], picture);
                return picture;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File picture) {
            if (picture != null && delegate != null) {
                sessionProvider.getProject().thumbnailUpToDate = false;
                delegate.savedPicture(picture);
            }
        }
    }
}
