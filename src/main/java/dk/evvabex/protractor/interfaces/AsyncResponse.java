/*
 * Callbacks for background results: saved picture, camera preview state, new project, saved
 * thumbnail.
 */
package dk.evvabex.protractor.interfaces;

import dk.evvabex.protractor.objects.Project;

import java.io.File;

public interface AsyncResponse {
    void savedPicture(File file);

    void cameraOn(boolean preview);

    void newProject();

    void thumbnailSaved(Project project, int action);
}
