/*
 * Runs the downloads of one or more entity handlers one after another, in list order, on the
 * AsyncTask background thread. Each handler gets this task as its progress sink, and
 * updateProgress forwards their values through publishProgress to the main thread.
 */
package dk.dalretec.customers.vd.core.service;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GenericDownloaderTask extends AsyncTask<String, Integer, Void> implements ProgressInterface {

  List<AbstractEntityHandler<?>> handlers;

  public GenericDownloaderTask(List<AbstractEntityHandler<?>> handlers) {
    this.handlers = handlers;
  }

  /**
   * A single handler is wrapped in a new list so doInBackground treats both constructors alike.
   */
  public GenericDownloaderTask(AbstractEntityHandler<?> handler) {
    handlers = new ArrayList<>();
    handlers.add(handler);
  }

  @Override
  protected Void doInBackground(String... params) {
    for (AbstractEntityHandler<?> handler : handlers) {
      handler.setProgress(this);
      handler.fetchFromURL();
    }
    return null;
  }

  @Override
  public void updateProgress(Integer... progress) {
    // publishProgress is protected in AsyncTask; this public method lets handlers reach it.
    publishProgress(progress);
  }
}
