/*
 * Base for providers that download JSON off the main thread and hand it to a Handler built by the
 * subclass. requestData submits a worker to a three-thread pool and records it as the newest; the
 * worker checks it is still the newest before fetching, after fetching and before posting, so a
 * request overtaken by a later one drops its result. The fetched JSON is cached in App under
 * entityType plus tag and put in the shared contextualData field that the handler reads.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class ContextualDataProvider {
  private static final String LOG_TAG = "ContextualDataProvid";

  /**
   * volatile so pool threads see the worker most recently stored by the calling thread.
   */
  private volatile Runnable newWorker = null;

  final ExecutorService contextualRequestThreadPool = Executors.newFixedThreadPool(3);

  Handler contextualDataHandler;
  JSONObject contextualData;

  /**
   * Verify that this job is / still is relevant.
   */
  private boolean isJobRelevant(Runnable worker) {
    // The anonymous Runnable does not override equals, so this is an identity check against the
    // newest worker.
    return worker.equals(newWorker);
  }

  protected void requestData(final Context context, final String entityType, final String tag) {
    newWorker = new Runnable() {
      // Holds the job itself so the relevance checks compare this job, not whichever is newest.
      Runnable worker = this;

      @Override
      public void run() {
        if (!isJobRelevant(worker)) {
          Log.w(LOG_TAG, "Check 1 - Job is NOT relevant... returning.");
          return;
        }

        ContextualDataTask contextualDataTask = new ContextualDataTask(context, entityType, tag);
        JSONObject result = contextualDataTask.fetchDataFromURL();

        // Checked again after the blocking fetch, the point where a newer request is most likely
        // to have arrived.
        if (!isJobRelevant(worker)) {
          Log.w(LOG_TAG, "Check 2 - Job is NOT relevant... returning.");
          return;
        }

        // Shared with the subclass handler, which reads it on the main thread.
        contextualData = result;

        String id = entityType + tag;
        App.getInstance().cashContextualData(id, contextualData);
        handleContextualData(worker);
      }
    };
    contextualRequestThreadPool.submit(newWorker);
  }

  private void handleContextualData(Runnable worker) {
    if (!isJobRelevant(worker)) {
      Log.w(LOG_TAG, "Check 3 - Job is NOT relevant... returning.");
      return;
    }

    Log.d(LOG_TAG, "requestedDataHandler - sendEmptyMessage().");
    contextualDataHandler.sendEmptyMessage(0);
  }

  /**
   * Subclasses must assign contextualDataHandler here; handleContextualData dereferences it.
   */
  protected abstract void setContextualDataHandler();

}
