/*
 * Every dialog is built by confirm, which attaches the work to OK and gives Cancel no action, so
 * dismissing leaves everything unchanged. The OK listeners run after the dialog method has
 * returned. They therefore read the project's selection and state at the time of the click, not
 * when the dialog was opened.
 */
package dk.evvabex.protractor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import dk.evvabex.protractor.handlers.ProjectsSaveHandler;
import dk.evvabex.protractor.interfaces.AsyncResponse;
import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.ProtractorShape;
import dk.evvabex.protractor.objects.SessionProvider;

/**
 * Confirmation dialogs; each does its work only when OK is pressed.
 */
public class DialogsUtil {

    /**
     * Returns the builder without showing it, so a caller can add a view first, as
     * nameChangeDialog does.
     */
    private static AlertDialog.Builder confirm(Context c, String message, DialogInterface.OnClickListener onOk) {
        return new AlertDialog.Builder(c)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null);
    }

    public static void deleteProtratorshape(final Project project, Context c) {
        confirm(c, "Delete the shape?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses whatever point is selected at click time to find the shape to remove.
                project.deleteProtractorShapeFromPoint(project.selectedPoint);
            }
        }).show();
    }

    public static void deletePoint(final Project project, Context c) {
        confirm(c, "Delete the point?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProtractorShape shape = project.getSelectedProtractorShape();
                // The selected point's index in its shape is looked up and that point is removed.
                // The selection is then cleared, since it names a point that no longer exists, and
                // update lets the project recompute.
                shape.deletePoint(shape.getPointInt(project.selectedPoint));
                project.selectedPoint = null;
                project.update();
            }
        }).show();
    }

    public static void resetRulerDialog(final Project project) {
        confirm(project.getContext(), "Reset the ruler?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The ruler returns to its default, and update then lets the project recompute
                // whatever depends on it.
                project.getRuler().setDefault();
                project.update();
            }
        }).show();
    }

    public static void resetProtractorshapesDialog(final Project project) {
        confirm(project.getContext(), "Reset the shapes?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                project.resetProtractorshapes();
            }
        }).show();
    }

    public static void newProject(SessionProvider sessionProvider, final AsyncResponse asyncResponse) {
        confirm(sessionProvider.getContext(), "Start a new project?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new project itself is created by the AsyncResponse, not here.
                asyncResponse.newProject();
            }
        }).show();
    }

    /**
     * Renames the project, saves it and refreshes the list.
     */
    public static void nameChangeDialog(final Project project, final ProjectsListAdapter adapter) {
        // Prefilled with the current name. The edited text is read only when OK is pressed.
        final EditText name = new EditText(project.getContext());
        name.setText(project.name);
        confirm(project.getContext(), "Name", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                project.name = name.getText().toString();
                // Saving replaces the stored entry that has the same project id, so a rename never
                // adds a second project. The adapter is then told that the list changed.
                ProjectsSaveHandler.saveProject(project.getContext(), project);
                adapter.notifyDataSetChanged();
            }
        }).setView(name).show();
    }
}
