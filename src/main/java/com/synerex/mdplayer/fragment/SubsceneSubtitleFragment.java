/*
 * Lists the subtitles for the movie passed in the arguments and downloads the one the user picks.
 * When the view is ready, a background request fetches the movie's url and parses the server's
 * JSON into an array, and each entry becomes a "name (language)" row. A tap saves that entry's url
 * into the subtitle cache folder as name.language.srt, then passes a SubtitleItem to the delegate.
 * Back removes this fragment and asks the delegate to show the search again; close asks it to
 * dismiss.
 */
package com.synerex.mdplayer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.mdplayer.controller.AppFolder;
import com.synerex.mdplayer.subtitle.MovieItem;
import com.synerex.mdplayer.subtitle.SubtitleItem;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.ConnectionManager;
import com.synerex.mdplayer.utils.Toast;
import com.msp.mplayer.gp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The subtitles of the movie in the arguments ("MovieItem"); the chosen one is downloaded and handed
 * to the delegate.
 */
public class SubsceneSubtitleFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Implemented by the hosting screen, which decides what back, close and a finished download
     * lead to.
     */
    public interface ISubtitleFragment {
        void showSubsceneMovieSearch();

        void dismissSubtitleFragment();

        void loadSubtileCompleted(SubtitleItem subtitleItem);
    }

    /**
     * Set only by getInstant and not stored in the arguments, so it belongs to the instance that
     * factory built.
     */
    ISubtitleFragment delegate;
    /**
     * Stays null until the request returns an array; list positions index straight into it.
     */
    JSONArray subtitles;

    public static SubsceneSubtitleFragment getInstant(ISubtitleFragment delegate) {
        SubsceneSubtitleFragment frg = new SubsceneSubtitleFragment();
        frg.delegate = delegate;
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscene_subtitle, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "MovieItem" argument must be present; its name is shown and its url is requested.
        final MovieItem movie = (MovieItem) getArguments().getSerializable("MovieItem");
        ((TextView) getView().findViewById(R.id.tv_movie)).setText(movie.sName);
        ((ListView) getView().findViewById(R.id.lv_subtitle)).setEmptyView(getView().findViewById(R.id.tv_empty));
        ((ListView) getView().findViewById(R.id.lv_subtitle)).setOnItemClickListener(this);
        getView().findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes itself first, then the delegate shows the search it had hidden.
                getFragmentManager().beginTransaction().remove(SubsceneSubtitleFragment.this).commitAllowingStateLoss();
                delegate.showSubsceneMovieSearch();
            }
        });
        getView().findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.dismissSubtitleFragment();
            }
        });

        AsyncTask task = new AsyncTask(getActivity());
        // Runs on the thread pool instead of the serial queue.
        task.setRunImmediately(true);
        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity activity, Object result) {
                // The fragment may be gone by the time the request ends, so there is no view to
                // fill.
                if (getView() == null) {
                    return;
                }
                ((TextView) getView().findViewById(R.id.tv_empty)).setText("Not found");
                if (result instanceof JSONArray) {
                    subtitles = (JSONArray) result;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.row_sub_movie);
                    for (int i = 0; i < subtitles.length(); i++) {
                        JSONObject sub = subtitles.optJSONObject(i);
                        // Example: name "Movie" and language "English" make "Movie (English)"; a
                        // missing key gives an empty string.
                        adapter.add(sub.optString("name") + " (" + sub.optString("language") + ")");
                    }
                    ((ListView) getView().findViewById(R.id.lv_subtitle)).setAdapter(adapter);
                }
            }
        });
        task.start(movie.sUrl, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                // Allows 120 seconds each for connect and read. The result may be the body as a
                // String, an Integer HTTP code or null.
                Object result = ConnectionManager.connectToServer((String) param, 120, 120);
                try {
                    JSONObject json = new JSONObject((String) result);
                    // "Result" 1 means success; "Subtitles" is read as a string and parsed again
                    // as an array. An Integer result fails the String cast and a null one fails in
                    // JSONObject; both land in the catch below and return null, so the list stays
                    // empty.
                    return json.getInt("Result") == 1 ? new JSONArray(json.getString("Subtitles")) : null;
                } catch (JSONException | ClassCastException | NullPointerException e) {
                    return null;
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final JSONObject sub = subtitles.optJSONObject(position);
        // Example: name "Movie" and language "English" give "Movie.English.srt"; the same pair
        // downloaded again writes over the same file.
        final File file = new File(AppFolder.PATH_SUBTITLE_CACHE, sub.optString("name") + "." + sub.optString("language") + ".srt");
        AsyncTask task = new AsyncTask(getActivity());
        task.setRunImmediately(true);
        // A spinner that the user can't cancel, not even by touching outside it.
        task.configProcessDialog(0, false, true, false, "Downloading...");
        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity activity, Object result) {
                // The result is the Boolean returned by downloadFile.
                if ((Boolean) result) {
                    delegate.loadSubtileCompleted(new SubtitleItem(file));
                } else {
                    Toast.show(activity, "Failed to download the subtitle", 0);
                }
            }
        });
        task.start(sub.optString("url"), new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                // Creates the subtitle cache folder if it doesn't exist yet.
                file.getParentFile().mkdirs();
                // Passes no task, so the dialog gets no percent updates.
                return ConnectionManager.downloadFile((String) param, file.getPath(), null);
            }
        });
    }
}
