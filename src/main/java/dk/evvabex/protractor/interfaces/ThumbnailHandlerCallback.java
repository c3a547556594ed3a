/*
 * Told the project once its thumbnail file exists on disk.
 */
package dk.evvabex.protractor.interfaces;

import dk.evvabex.protractor.objects.Project;

public interface ThumbnailHandlerCallback {
    void ThumbnailDone(Project project);
}
