/*
 * Renders a project's snapshot to a PNG file off the UI thread, records the file on the project,
 * saves the project and reports back through one of two listener types. Each makeThumbnail call
 * starts a new inner task. Every task reads the handler's session provider and its shared list of
 * handled project ids, so a project id is processed at most once per handler instance. A later
 * request for the same id yields null and no callback.
 */
package dk.evvabex.protractor.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import dk.evvabex.protractor.interfaces.AsyncResponse;
import dk.evvabex.protractor.interfaces.ThumbnailHandlerCallback;
import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.SessionProvider;
import dk.evvabex.protractor.utils.CanvasUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Handels the Thumbnail generation, and saving
 */
public class ThumbnailHandler {

    /**
     * Ids of projects already taken by any task of this handler. Ids are added before rendering
     * and never removed, even when rendering or saving fails.
     */
    ArrayList<Long> updatedIds = new ArrayList<>();
    SessionProvider sessionProvider;

    public ThumbnailHandler(Context c) {
        sessionProvider = new SessionProvider(c);
    }

    /**
     * action is passed unchanged to AsyncResponse.thumbnailSaved, so the caller can tell which
     * request finished. No ThumbnailHandlerCallback is set on this path.
     */
    public void makeThumbnail(Project project, int action, AsyncResponse asyncResponse) {
        new MakeAndSaveThumbnail(action, asyncResponse).execute(project);
    }

    /**
     * On this path action stays 0 and asyncResponse stays null. doInBackground replaces the stored
     * project with the executed one, which here is the same object.
     */
    public void makeThumbnail(Project project, ThumbnailHandlerCallback thumbnailHandlerCallback) {
        new MakeAndSaveThumbnail(project, thumbnailHandlerCallback).execute(project);
    }

    private class MakeAndSaveThumbnail extends AsyncTask<Project, Void, Project> {

        public static final String TAG = "MakeAndSaveThumbnail";
        int action;
        AsyncResponse asyncResponse;
        ThumbnailHandlerCallback thumbnailHandlerCallback;
        Project project;
        private ImageView imageView;
        private Object imageViewTag;
        int columnWidth;

        public MakeAndSaveThumbnail(int action, AsyncResponse asyncResponse) {
            this.action = action;
            this.asyncResponse = asyncResponse;
        }

        public MakeAndSaveThumbnail(Project project, ThumbnailHandlerCallback thumbnailHandlerCallback) {
            this.project = project;
            this.thumbnailHandlerCallback = thumbnailHandlerCallback;

        }

        /**
         * Create a thumbnail for the given project, and save it to storage
         *
         * @param params the project to get a thumbnail for
         * @return the project that got a thumbnail
         */
        @Override
        protected Project doInBackground(Project... params) {
            project = params[0];

            Project tmpProject = null;

            // Marking the id before the try means a failed attempt still leaves it marked, so that
            // project gets no further attempt from this handler.
            if (!updatedIds.contains(project.projectId)) {
                updatedIds.add(project.projectId);
                try {
                    File file = project.getScreenShotFileDest();
                    // The snapshot is rendered before the output stream is opened, so a render
                    // failure leaves any existing file at the destination untouched.
                    Bitmap bitmap = new CanvasUtil(sessionProvider).getSnapshot(project);
                    FileOutputStream ostream = new FileOutputStream(file);
                    try {
                        Log.d(TAG, "doInBackground() returned: osteam");
                        // PNG is lossless, so the quality value 90 is ignored by Bitmap.compress.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, ostream);
                        Log.d(TAG, "doInBackground() returned: compress");
                        ostream.flush();
                        Log.d(TAG, "doInBackground() returned: flush");
                    } finally {
                        // Closing in finally releases the file even if compress or flush throws.
                        // The exception still reaches the outer catch, which makes the task return
                        // null.
                        ostream.close();
                    }
                    Log.d(TAG, "doInBackground() returned: " + file);
                    project.setScreenShotFile(file);
                    project.thumbnailUpToDate = true;
                    ProjectsSaveHandler.saveProject(project.getContext(), project);

                    tmpProject = project;

                } catch (Exception e) {
                    // Any exception, including one from saving the project, gives a null result,
                    // so onPostExecute calls no listener. Fields set on the project before the
                    // failure keep their new values.
                    e.printStackTrace();
                    tmpProject = null;
                    Log.d(TAG, "doInBackground() returned: failed");
                }
            }
            return tmpProject;
        }

        /**
         * Tell when the thumbnail has been saved
         *
         * @param project the project that got a saved thumbnail
         */
        @Override
        protected void onPostExecute(Project project) {
            // Runs on the UI thread after doInBackground.
            super.onPostExecute(project);
            if (project == null) return;
            // AsyncResponse is told as soon as a file is recorded; the ThumbnailHandlerCallback is
            // called only if that file also exists on disk.
            if (project.getScreenShotFile() == null) return;
            if (asyncResponse != null) {
                asyncResponse.thumbnailSaved(project, action);
            }
            if (thumbnailHandlerCallback != null) {
                if (project.getScreenShotFile() != null) {
                    if (project.getScreenShotFile().exists()) {
                        thumbnailHandlerCallback.ThumbnailDone(project);
                    }
                }
            }
        }
    }
}
