/*
 * Callbacks FeedbackTask calls on its context: onTaskStarted before sending, then onTaskFinished
 * and processResult with the status code.
 */
package dk.dalretec.customers.vd.core.service;

public interface FeedbackHandler {

  void processResult(int statuscode);

  void onTaskStarted();

  void onTaskFinished();
}
