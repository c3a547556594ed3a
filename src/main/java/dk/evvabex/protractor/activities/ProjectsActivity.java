/*
 * Lists the saved projects in a grid and lets the user open, delete, rename, share or add one.
 * Tapping a cell records that project as the latest one through ProjectsSaveHandler and closes the
 * screen; ProtractorActivity reloads the latest project in onResume, so the chosen project appears
 * there. A long press opens a popup menu for the other actions. The floating button appends a new
 * blank project unless three are already saved. On destroy, unused thumbnails are cleaned and
 * Glide's disk cache is cleared on a background task.
 */
package dk.evvabex.protractor.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.handlers.ProjectsSaveHandler;
import dk.evvabex.protractor.interfaces.AsyncResponse;
import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.utils.BitmapUtil;
import dk.evvabex.protractor.utils.DialogsUtil;
import dk.evvabex.protractor.utils.FileUtil;
import dk.evvabex.protractor.utils.ProjectsListAdapter;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class ProjectsActivity extends AppCompatActivity implements AsyncResponse {

    /**
     * The adapter draws its cells from ProjectsSaveHandler's stored list, so each grid position is
     * also the index passed to getProject and deleteProject.
     */
    GridView grid;
    ProjectsListAdapter adapter;
    /**
     * Kept so the anonymous listeners and the ClearCache task can reach the activity without
     * qualifying it.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_projects);
        grid = (GridView) findViewById(R.id.gridView);
        // The width is given in dp and converted to pixels so cells keep the same physical size
        // across screen densities.
        grid.setColumnWidth(BitmapUtil.dpToPx(200, this));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adapter = new ProjectsListAdapter(this, grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // If the stored JSON cannot be parsed, the stack trace is printed and the
                    // screen stays open.
                    ProjectsSaveHandler.setLatestProject(context, ProjectsSaveHandler.getProject(context, position));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                PopupMenu popupMenu = new PopupMenu(context, view);
                Menu menu = popupMenu.getMenu();
                // All three items share the same id, view.getId(), so onMenuItemClick cannot tell
                // them apart by id and compares titles instead.
                menu.add(Menu.NONE, view.getId(), Menu.NONE, R.string.context_menu_delete);
                menu.add(Menu.NONE, view.getId(), Menu.NONE, R.string.context_menu_rename);
                menu.add(Menu.NONE, view.getId(), Menu.NONE, R.string.context_menu_send);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Titles are matched against the same string resources used to build the
                        // menu, so the comparison still holds under any locale.
                        if (item.getTitle().toString().equals(context.getResources().getString(R.string.context_menu_delete))) {
                            ProjectsSaveHandler.deleteProject(context, position);
                            // The grid is refreshed because the adapter reads from storage and
                            // would otherwise keep showing the deleted cell.
                            adapter.notifyDataSetChanged();
                        } else if (item.getTitle().toString().equals(context.getResources().getString(R.string.context_menu_rename))) {
                            try {
                                DialogsUtil.nameChangeDialog(ProjectsSaveHandler.getProject(context, position), adapter);
                            } catch (JSONException e) {
                                Toast.makeText(ProjectsActivity.this, "failed", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else if (item.getTitle().toString().equals(context.getResources().getString(R.string.context_menu_send))) {
                            File root = Environment.getExternalStorageDirectory();

                            Project project;
                            try {
                                project = ProjectsSaveHandler.getProject(context, position);
                                // The share copy is named after the project and written to the
                                // root of external storage, so two projects with the same name
                                // write to the same file.
                                File image = new File(root, project.name + ".png");
                                FileUtil.copyFile(project.getScreenShotFile(), image);

                                Uri screenshotUri = Uri.fromFile(image);

                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("image/png");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
                                startActivity(Intent.createChooser(sharingIntent, "Share"));
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(ProjectsActivity.this, "failed", Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Returning false reports the click as not consumed; every branch has
                        // already acted by this point.
                        return false;
                    }
                });
                popupMenu.show();
                return true;
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit applies whenever three or more projects are stored. For example, with
                // three saved projects a toast is shown and nothing is added.
                if ("free".equals("free") &&
                        ProjectsSaveHandler.getAllAsJSONArray(context) != null &&
                        ProjectsSaveHandler.getAllAsJSONArray(context).length() >= 3){
                    Toast.makeText(context, "Max 3 projects with free version", Toast.LENGTH_LONG).show();
                }else {
                    ProjectsSaveHandler.saveProject(context, new Project(context));
                    adapter.notifyDataSetChanged();
                }
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_projects);
    }

    /**
     * The AsyncResponse callbacks have no work to do on this screen and are left empty.
     */
    @Override
    public void savedPicture(File picture) {

    }

    @Override
    public void cameraOn(boolean cameraOn) {

    }

    @Override
    public void thumbnailSaved(Project p, int id) {

    }

    @Override
    public void newProject() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before the cache task so that stale thumbnail files are removed from storage while
        // the screen is being torn down.
        ProjectsSaveHandler.cleanThumbnails(context);
        new ClearCache().execute();
    }

    /**
     * Glide's clearDiskCache does disk I/O and must not run on the main thread, so it is done
     * inside doInBackground.
     */
    private class ClearCache extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Glide.get(context).clearDiskCache();
            return null;
        }
    }
}
