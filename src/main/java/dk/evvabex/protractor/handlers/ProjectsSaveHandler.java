package dk.evvabex.protractor.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.utils.JSONUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the saved projects, in list order, and the id of the latest (open) project in the app's
 * shared preferences.
 */
public class ProjectsSaveHandler {

    private static final String PREFS = "projects";
    private static final String KEY_PROJECTS = "PROJECTS";
    private static final String KEY_LATEST = "LATEST_PROJECT_ID";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing list reads as empty. Unreadable JSON is logged and also read as empty, so the next
     * save replaces it.
     */
    private static JSONArray load(Context c) {
        try {
            return new JSONArray(prefs(c).getString(KEY_PROJECTS, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Returns the entry's position, or -1. An entry without PROJECT_ID counts as id 0.
     */
    private static int indexOf(JSONArray projects, long projectId) {
        for (int i = 0; i < projects.length(); i++) {
            if (projects.optJSONObject(i).optLong("PROJECT_ID") == projectId) return i;
        }
        return -1;
    }

    /**
     * Replaces the saved entry with the same PROJECT_ID, or appends a new one. A project that is
     * new to the list becomes the latest.
     */
    public static synchronized void saveProject(Context c, Project project) {
        JSONArray projects = load(c);
        int index = indexOf(projects, project.projectId);
        try {
            projects.put(index < 0 ? projects.length() : index, JSONUtil.getProjectObject(project));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = prefs(c).edit().putString(KEY_PROJECTS, projects.toString());
        // An existing project also becomes the latest when no latest id has been stored yet.
        if (index < 0 || !prefs(c).contains(KEY_LATEST)) editor.putLong(KEY_LATEST, project.projectId);
        // commit writes before returning, so the next load sees the new list.
        editor.commit();
    }

    /**
     * @return the latest project as a JSON string, or null when it is not among the saved ones
     */
    public static synchronized String getLatestProject(Context c) {
        JSONArray projects = load(c);
        // When no latest id is stored, id 0 is looked up.
        int index = indexOf(projects, prefs(c).getLong(KEY_LATEST, 0));
        return index < 0 ? null : projects.optJSONObject(index).toString();
    }

    public static synchronized void setLatestProject(Context c, Project project) {
        prefs(c).edit().putLong(KEY_LATEST, project.projectId).commit();
    }

    /**
     * index is a position in the saved list. An index out of range throws JSONException.
     */
    public static synchronized Project getProject(Context c, int index) throws JSONException {
        return new Project(c, load(c).getJSONObject(index));
    }

    /**
     * @return the saved projects, or null when there are none
     */
    public static synchronized JSONArray getAllAsJSONArray(Context c) {
        JSONArray projects = load(c);
        return projects.length() > 0 ? projects : null;
    }

    /**
     * Removes by position and leaves the latest id as it is, so deleting the latest project makes
     * getLatestProject return null.
     */
    public static synchronized void deleteProject(Context c, int index) {
        JSONArray projects = load(c);
        projects.remove(index);
        prefs(c).edit().putString(KEY_PROJECTS, projects.toString()).commit();
    }

    /**
     * Deletes the thumbnail files that no saved project names.
     */
    public static synchronized void cleanThumbnails(Context c) {
        // Paths are compared as absolute paths, the form JSONUtil stores.
        Set<String> used = new HashSet<>();
        JSONArray projects = load(c);
        for (int i = 0; i < projects.length(); i++) {
            used.add(projects.optJSONObject(i).optString("SCREENSHOT"));
        }
        for (File file : getThumbnailDir(c).listFiles()) {
            if (!used.contains(file.getAbsolutePath())) file.delete();
        }
    }

    /**
     * Created on first use, so callers can write into it at once.
     */
    public static File getThumbnailDir(Context c) {
        File dir = new File(c.getFilesDir(), "thumbnails");
        dir.mkdirs();
        return dir;
    }
}
