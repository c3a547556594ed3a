/*
 * Supplies the saved-projects grid, where each cell shows a project's name, its save date and
 * time, and a picture loaded with Glide. Project data comes as a JSON array from
 * ProjectsSaveHandler and is reloaded on every getCount, so the grid follows later saves. When a
 * cell's screenshot is missing or stale, getView asks ThumbnailHandler to build one and passes
 * this adapter as the callback. ThumbnailDone then refreshes the grid, so getView runs again and
 * loads the new file.
 */
package dk.evvabex.protractor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.handlers.ProjectsSaveHandler;
import dk.evvabex.protractor.handlers.ThumbnailHandler;
import dk.evvabex.protractor.interfaces.ThumbnailHandlerCallback;
import dk.evvabex.protractor.objects.Project;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsListAdapter extends BaseAdapter implements ThumbnailHandlerCallback {

    String TAG = "ProjectListAdapter";
    Context c;

    GridView grid;

    JSONArray projectsJ;

    ThumbnailHandler thumbnailHandler;

    /**
     * The id of the last project reported by ThumbnailDone, or 0 before any report arrives.
     */
    long lastUpdatedProject = 0;


    public ProjectsListAdapter(Context c, GridView grid) {
        this.grid = grid;
        this.c = c;
        thumbnailHandler = new ThumbnailHandler(c);
        this.projectsJ = ProjectsSaveHandler.getAllAsJSONArray(c);

        Log.d(TAG, "ProjectsListAdapter() returned: " + grid.getColumnWidth());
    }

    @Override
    public int getCount() {
        // Reload the saved projects
        projectsJ = ProjectsSaveHandler.getAllAsJSONArray(c);

        return projectsJ != null ? projectsJ.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * PROJECT_ID is stored as a string. If the entry is missing, the JSONException is caught and
     * the id is 0.
     */
    @Override
    public long getItemId(int position) {
        long i = 0;
        try {
            i = Long.parseLong(projectsJ.getJSONObject(position).getString("PROJECT_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflates without a parent. Recycled views skip this step and are simply refilled
            // below.
            convertView = LayoutInflater.from(c).inflate(R.layout.projects_list_view, null);
        }

        final TextView nameText = (TextView) convertView.findViewById(R.id.textView);
        final TextView dateText = (TextView) convertView.findViewById(R.id.textView2);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

        try {

            JSONObject projectJson = projectsJ.getJSONObject(position);
            Project project = new Project(c, projectJson);
            nameText.setText(project.name);
            // DATE holds epoch milliseconds as a string. It is shown after the "saved" text as a
            // locale date, a space and a locale time.
            dateText.setText(c.getString(R.string.saved) + DateFormat.getDateFormat(c).format(new Date(Long.parseLong(projectsJ.getJSONObject(position).getString("DATE")))) + " " + DateFormat.getTimeFormat(c).format(new Date(Long.parseLong(projectsJ.getJSONObject(position).getString("DATE")))));

            File file = project.getScreenShotFile();
            // If there is no screenshot, use originalFile
            if (file == null || !file.exists()) {
                file = project.getImageFile();

                // Force creation of a screenshot
                thumbnailHandler.makeThumbnail(project, this);
            }

            // Check if screenshot is readable -> not: use orignalFile, true: check if it is up to date
            else if (!file.canRead()) {
                // An unreadable screenshot falls back to the original image, and no new thumbnail
                // is requested in this case.
                file = project.getImageFile();
            } else {
                // Check if file is up to date
                if (!project.thumbnailUpToDate) {
                    // The stale screenshot stays on screen until the rebuilt one arrives through
                    // ThumbnailDone.
                    thumbnailHandler.makeThumbnail(project, this);
                }

            }


            Log.d(TAG, "getView()" + position + " returned: " + file);
            // Shows the placeholder while loading, then crops the image to fill the cell and fades
            // it in.
            Glide
                    .with(c.getApplicationContext())
                    .load(file)
                    .centerCrop()
                    .placeholder(R.drawable.temp_pattern)
                    .crossFade()
                    .into(imageView);


        } catch (JSONException e) {
            e.printStackTrace();
            // A recycled view must not keep the last project's date and picture.
            dateText.setText("");
            Glide.clear(imageView);
        }
        return convertView;
    }

    @Override
    public void ThumbnailDone(Project project) {
        // Only a change of project triggers a refresh. A repeated callback for the same project is
        // ignored, so a project whose thumbnail is requested again on every redraw does not
        // refresh the grid again and again.
        if (project.projectId != lastUpdatedProject) {
            notifyDataSetChanged();

        }
        lastUpdatedProject = project.projectId;
    }
}
