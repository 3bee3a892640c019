/*
 * Lists a project's messages in a RecyclerView, newest first, and marks them as shown once they
 * are displayed. onCreateView binds the adapter to messageList, takes the project from
 * ProjectActivity and calls getProjectMessages, which submits a Runnable to a single-thread
 * executor. The worker fetches the "data" array through ProjectMessageTask, converts it, sorts it
 * by "published" in descending order and posts it to a main-looper Handler. Only that Handler
 * changes messageList, notifies the adapter and records each message id as shown in Settings. Each
 * worker compares itself with getMessagesWorker before and after the fetch, so only the most
 * recently created worker delivers results.
 */
package dk.dalretec.customers.vd.core.fragments.project;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.service.ProjectMessageTask;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectMessagesFragment extends Fragment {
    private static final String LOG_TAG = "ProjectMessagesFragment";

    private View view;
    private RecyclerView.LayoutManager mLayoutManager;
    private Project project;

    /**
     * The adapter holds this same instance; its contents are replaced in place and the field is
     * never reassigned, so the adapter always sees the current list.
     */
    private List<JSONObject> messageList = new ArrayList<>();

    /**
     * A single thread runs fetches one at a time, in submission order; it is shut down in
     * onDestroy.
     */
    final ExecutorService getMessagesThreadPool = Executors.newFixedThreadPool(1);
    /**
     * The most recently created worker; any older worker that finds itself replaced drops its
     * results.
     */
    Runnable getMessagesWorker = null;

    /**
     * Runs on the main thread, so messageList is changed and the adapter notified only there; obj
     * must be a List<JSONObject> posted by a worker.
     */
    Handler displayMessagesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            Log.i(LOG_TAG, "handleMessage() - notifyDataSetChanged");
            // Clearing and adding into the same list keeps the adapter's reference valid.
            messageList.clear();
            messageList.addAll((List<JSONObject>) inputMessage.obj);
            mAdapter.notifyDataSetChanged();

            // Now that messages are displayed, mark them as "shown".
            if(project != null) {
                try {
                    for(JSONObject message : messageList) {
                        // A message without an "id" throws, which ends the loop and skips the save
                        // below for every message.
                        project.setMessageAsShown(message.getString("id"));
                    }

                    // Persists all shown marks with a single write after the loop.
                    App.getInstance().getSettings().updateProjects(App.getInstance().getContext(), project);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Failed to set message as shown!", e);
                }
            }
        }
    };

    private ProjectMessageListAdapter mAdapter;

    @Override
    public void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a running or queued worker finish but accepts no new submissions.
        getMessagesThreadPool.shutdown();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreateView()");
        view = inflater.inflate(R.layout.project_message_fragment_layout, container, false);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.project_message_list);
        mLayoutManager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(mLayoutManager);

        mAdapter = new ProjectMessageListAdapter(messageList);
        rv.setAdapter(mAdapter);

        // The project must be set before getProjectMessages, because the worker reads its project
        // ID.
        project = ((ProjectActivity)getActivity()).getProject();

        getProjectMessages();

        return view;
    }

    private List<JSONObject> jsonArrayToList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        // Entries that are not JSON objects are logged and skipped, so the list can be shorter
        // than the array.
        for(int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getJSONObject(i));

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to add project message to list!", e);
            }
        }

        return list;
    }

    private void getProjectMessages() {
        /* -------------------- First get the Servicemessages list. -------------------- */

            getMessagesWorker = new Runnable() {
                // Holds a reference to this runnable so run() can compare identity with the
                // current getMessagesWorker field.
                Runnable worker = this;

                @Override
                public void run() {
                    // A worker replaced before it runs skips the fetch entirely.
                    if (!worker.equals(getMessagesWorker)) {
                        Log.i(LOG_TAG, "Worker runnable: " + worker.toString() + " is not up to date. Skipping. " +
                                "New worker is: " + getMessagesWorker.toString());
                    } else {
                        Log.i(LOG_TAG, "getProjectMessages() - Getting messages");

                        // If the fetch or the "data" lookup fails, this empty array is posted,
                        // which clears the displayed list.
                        JSONArray messageArray = new JSONArray();
                        try {
                            // Fetches synchronously on the worker thread.
                            messageArray = new ProjectMessageTask(getContext(), project.getProjectID()).fetchDataFromURL()
                                    .getJSONArray("data");

                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Failed to get ProjectMessages!", e);
                        }

                        // Checked again after the slow fetch, because a newer worker may have been
                        // created meanwhile.
                        if (!worker.equals(getMessagesWorker)) {
                            // Result will be ignored if we've started a new worker already.
                            Log.i(LOG_TAG, "Worker runnable: " + worker.toString() + " has old data. Skipping update. " +
                                    "New worker is: " + getMessagesWorker.toString());

                        } else {
                            List<JSONObject> newList = jsonArrayToList(messageArray);
                            synchronized (messageList) {

                                Collections.sort(newList, new Comparator<JSONObject>() {
                                    @Override
                                    public int compare(JSONObject objOne, JSONObject objTwo) {
                                        try {
                                            long publishedOne = objOne.getLong("published");
                                            long publishedTwo = objTwo.getLong("published");
                                            // Sorts in descending order, so a message published at
                                            // 200 comes before one published at 100.
                                            return publishedOne > publishedTwo ? -1 : (publishedOne < publishedTwo ? 1 : 0);
                                        } catch (JSONException e) {
                                            Log.e(LOG_TAG, "Failed to compare createdTime for projectMessages!", e);
                                        }

                                        // A message missing "published" sorts as if published at 0.
                                        long fallbackOne = objOne.optLong("published");
                                        long fallbackTwo = objTwo.optLong("published");
                                        return fallbackOne > fallbackTwo ? -1 : (fallbackOne < fallbackTwo ? 1 : 0);
                                    }
                                });

                                Log.i(LOG_TAG, "getProjectMessages() - Clear and updates messageList");
                            }

                            // Carries the sorted list; the handler copies it into messageList on the UI thread.
                            displayMessagesHandler.obtainMessage(0, newList).sendToTarget();
                        }
                    }
                }
            };

            // Submits this worker; because the pool has one thread, it waits behind any fetch
            // already running.
            getMessagesThreadPool.submit(getMessagesWorker);
        }

    /* -------------------- Message list adapter -------------------- */

    public class ProjectMessageListAdapter extends RecyclerView.Adapter<ProjectMessageListAdapter.ViewHolder> {
        private List<JSONObject> mDataset;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout viewContainer;

            public ViewHolder(LinearLayout v) {
                super(v);
                viewContainer = v;
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public ProjectMessageListAdapter(List<JSONObject> myDataset) {
            // Keeps the caller's list by reference, so changes made by the Handler show up after
            // notifyDataSetChanged.
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ProjectMessageListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LinearLayout viewContainer = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.project_message_list_item, parent, false);

            ViewHolder vh = new ViewHolder(viewContainer);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            JSONObject messageJSON = mDataset.get(position);
            try {
                /* -------------------- Title -------------------- */

                TextView titleView = (TextView) holder.viewContainer.findViewById(R.id.project_message_list_item_title);
                // A missing "title" throws here, and the later fields of this row are then not
                // set.
                titleView.setText(messageJSON.getString("title"));

                /* -------------------- Content / description -------------------- */

                TextView dateView = (TextView) holder.viewContainer.findViewById(R.id.project_message_list_item_date);
                // "published" is read as epoch milliseconds, the unit Date(long) expects.
                dateView.setText(Util.getIntelligentDate(new Date(messageJSON.getLong("published"))));

                WebView messageContent = (WebView) holder.viewContainer.findViewById(R.id.project_message_list_item_webview);
                String content = messageJSON.getString("html");
                messageContent.getSettings().setJavaScriptEnabled(true);
                // Renders the message HTML from a string with no base URL and UTF-8 encoding.
                messageContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                messageContent.setBackgroundColor(0x00000000); // Transparent
                messageContent.setVerticalScrollBarEnabled(false);
                messageContent.setHorizontalScrollBarEnabled(false);

            } catch (JSONException e) {
                // When a key is missing, binding stops at that field, and later fields keep
                // whatever a recycled view showed before.
                Log.e(LOG_TAG, "Failed to get Servicemessage HTML-content from JSON!", e);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The count comes from the shared messageList, which changes only on the main thread.
            return mDataset.size();
        }
    }
}
