/*
 * Shows an overlay that searches a subtitle server for movies matching a video's title and hands
 * the tapped result to a delegate. onCreate finds the VideoItem named by the VideoPath argument.
 * onActivityCreated copies its title into the Query argument, builds the list and search box, and
 * starts a first search with smart find on. Later searches start from the keyboard action, using
 * the typed text with smart find off. The arguments Bundle is the shared state: the UI writes
 * Query and the background task reads it.
 */
package com.synerex.mdplayer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.core.ServerPath;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.subtitle.MovieItem;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.CLog;
import com.synerex.mdplayer.utils.ConnectionManager;
import com.synerex.mdplayer.utils.DisplayUtils;
import com.synerex.mdplayer.utils.Toast;
import com.msp.mplayer.gp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubsceneMovieSearchFragment extends Fragment implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, DialogInterface.OnDismissListener {
    String tag = SubsceneMovieSearchFragment.class.getName();

    /**
     * Video whose title seeds the first search; if it is null the overlay closes at once.
     */
    VideoItem videoItem;
    AdapterMedia adapterMedia;
    /**
     * The current search, kept so a new search can cancel it.
     */
    AsyncTask taskLoadMedia;
    /**
     * Set only through getInstant and not stored in the arguments, so a copy recreated by the
     * system has no delegate and taps do nothing.
     */
    ISubsceneMovieSearchFragment delegate;

    public interface ISubsceneMovieSearchFragment {
        void onItemClick(MovieItem movieItem);
    }

    /**
     * Callers must also give the fragment arguments holding VideoPath before it is created, since
     * onCreate and the search read getArguments().
     */
    public static SubsceneMovieSearchFragment getInstant(ISubsceneMovieSearchFragment delegate) {
        SubsceneMovieSearchFragment frg = new SubsceneMovieSearchFragment();
        frg.delegate = delegate;
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoItem = VideoManager.getInstant().getVideoItem(getArguments().getString("VideoPath"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (videoItem == null) {
            Toast.show(getActivity(), "Could not get the subtitle", 0);
            dismiss();
        } else {
            // The background task reads the query from this argument, not from the search box.
            getArguments().putString("Query", videoItem.getTitle());
            initUI();
            loadMediaTask(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscene_movie_search, container, false);
    }

    private void initUI() {
        // The resource id is not used, because getView inflates its own row layout. The list stays
        // empty until a search completes.
        adapterMedia = new AdapterMedia(getActivity(), -1, null);
        ((ListView) getView().findViewById(R.id.lv_media)).setEmptyView(getView().findViewById(R.id.tv_empty));
        ((ListView) getView().findViewById(R.id.lv_media)).setAdapter(adapterMedia);
        ((ListView) getView().findViewById(R.id.lv_media)).setOnItemClickListener(this);
        ((EditText) getView().findViewById(R.id.et_search)).setText(videoItem.getTitle());
        ((EditText) getView().findViewById(R.id.et_search)).setSelection(videoItem.getTitle().length());
        ((EditText) getView().findViewById(R.id.et_search)).setOnEditorActionListener(this);

        // Tapping this view closes the overlay.
        getView().findViewById(R.id.v_subscence_movie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Consume clicks so they do not reach the views underneath
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void dismiss() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where a plain commit would throw.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (delegate != null) {
            // The row's tag is the MovieItem set in AdapterMedia.getView, so the view, not the
            // position, identifies the item.
            delegate.onItemClick((MovieItem) view.getTag());
        }
    }

    private void loadMediaTask(final boolean smartFinder) {
        // The empty view shows this text while no rows are listed.
        setEmptyText("Loading...");
        if (taskLoadMedia != null) {
            // Any running search is cancelled before the next one starts, and the field then
            // points at the new task.
            taskLoadMedia.cancel(true);
        }
        taskLoadMedia = new AsyncTask(getActivity());
        taskLoadMedia.setRunImmediately(true);
        taskLoadMedia.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int commandId, Activity activity, Object results) {
                // This text is set in every case but is only seen while the list is empty. A
                // String result is the server's Reason; it and null both leave the current rows as
                // they are.
                setEmptyText("Not found");
                if (results != null && !(results instanceof String)) {
                    adapterMedia.setItems((List<MovieItem>) results);
                    adapterMedia.notifyDataSetChanged();
                }
            }
        });

        taskLoadMedia.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object object) {
                String _sQuery = getArguments().getString("Query");
                try {
                    // The query is encoded for the URL, so "Star Wars: 1977" becomes
                    // "Star+Wars%3A+1977".
                    _sQuery = URLEncoder.encode(_sQuery, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String _sPath = ServerPath.SEARCH_SUBTITLE + "?Action=0&Query=" + _sQuery;
                // SmartFind=1 is sent only on the first, title-based search.
                if (smartFinder) {
                    _sPath = _sPath + "&SmartFind=1";
                }
                // Any non-String reply counts as a failure, and the task then returns null.
                Object _oResult = ConnectionManager.connectToServer(_sPath, 120, 120);
                if (_oResult instanceof String) {
                    try {
                        JSONObject _json = new JSONObject((String) _oResult);
                        // Result 1 means success; any other value makes the task return the Reason
                        // text.
                        if (_json.getInt("Result") == 1) {
                            if (smartFinder) {
                                final String _sSmartSearch = _json.getString("Query");
                                // The overlay may have been closed while the search loaded; it
                                // then has no activity or view left to show the query in.
                                final Activity _activity = getActivity();
                                if (_sSmartSearch != null && _activity != null) {
                                    CLog.i(tag, "Smart Search:" + _sSmartSearch);
                                    // The search box may only be changed on the UI thread, so the
                                    // server's rewritten query is posted there.
                                    _activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The view can be gone by the time the posted code
                                            // runs.
                                            if (getView() == null) {
                                                return;
                                            }
                                            ((EditText) getView().findViewById(R.id.et_search)).setText(_sSmartSearch);
                                            ((EditText) getView().findViewById(R.id.et_search)).setSelection(_sSmartSearch.length());
                                        }
                                    });
                                }
                            }
                            // Media is read as text and then parsed into an array.
                            JSONArray _jsonData = new JSONArray(_json.getString("Media"));
                            int _iLength = _jsonData.length();
                            List<MovieItem> listMedia = new ArrayList<>();
                            // Each entry needs media_type, name and url. A missing key throws
                            // JSONException, and the whole search then returns null, dropping
                            // entries already parsed.
                            for (int i = 0; i < _iLength; i++) {
                                JSONObject _jsonItem = _jsonData.getJSONObject(i);
                                MovieItem _item = new MovieItem();
                                _item.sMediaType = _jsonItem.getString("media_type");
                                _item.sName = _jsonItem.getString("name");
                                _item.sUrl = _jsonItem.getString("url");
                                listMedia.add(_item);
                            }
                            return listMedia;
                        } else {
                            return _json.getString("Reason");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    private void setEmptyText(String sText) {
        // Skipped when the fragment is not visible, since getView() may then be null.
        if (isVisible()) {
            ((TextView) getView().findViewById(R.id.tv_empty)).setText(sText);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts every common keyboard action, including unspecified, so any enter key starts a
        // search.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            String _sQuery = v.getText().toString();
            // An empty query is ignored, and the current rows stay.
            if (_sQuery.length() > 0) {
                // Rows are cleared first so the empty view shows the loading text during the new
                // search.
                adapterMedia.setItems(null);
                adapterMedia.notifyDataSetChanged();
                getArguments().putString("Query", _sQuery);
                loadMediaTask(false);
            }
        }
        // The navigation bar is hidden again after every editor action, whether or not a search
        // started.
        DisplayUtils.hideNavigationBar(getActivity());
        // Returning false lets the system also handle the action as it normally would.
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the navigation bar again when a dialog this fragment listens to closes.
        DisplayUtils.hideNavigationBar(getActivity());
    }

    /**
     * Keeps its own list instead of ArrayAdapter's storage; the count, the items and the rows all
     * read listMedia.
     */
    private class AdapterMedia extends ArrayAdapter<MovieItem> {

        Context context;
        List<MovieItem> listMedia;

        public AdapterMedia(Context context, int resource, List<MovieItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.listMedia = objects;
        }

        /**
         * Only swaps the reference, so callers must call notifyDataSetChanged after it.
         */
        public void setItems(List items) {
            this.listMedia = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the empty view shows before the first results
            // arrive.
            return listMedia != null ? listMedia.size() : 0;
        }

        @Override
        public MovieItem getItem(int position) {
            return listMedia.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.row_sub_movie, null);
            }

            // The tag carries the item for onItemClick, and the cast below needs the row layout's
            // root to be a TextView.
            convertView.setTag(listMedia.get(position));
            ((TextView) convertView).setText(listMedia.get(position).sName);

            return convertView;
        }
    }
}
