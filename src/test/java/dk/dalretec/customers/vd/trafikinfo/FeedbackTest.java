/*
 * Sends feedback from the screen that the side menu opens and checks what the test server received
 * and what the user is shown. The first test goes from MainActivity through the menu, waits for
 * the success dialog and expects its positive button to close the screen. The second test starts
 * the screen directly, checks that a blank message is refused on the field, and checks that a 500
 * answer shows the failure toast and stores nothing.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dk.dalretec.customers.vd.core.fragments.FeedbackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feedback from the side menu: the message goes to the server (feedback/send) and the user sees
 * the success text; an empty message is refused on the screen, a server error shows the failure
 * text and keeps the screen open.
 */
public class FeedbackTest extends AppTest {

	@Test
	public void messageFromTheMenuReachesTheServerAndTheUserSeesTheSuccessText() {
		MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
		idle(500);
		// This drains every activity the start itself queued, so the next started activity read
		// after the menu tap is the feedback screen.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// what the start itself opened
		}
		tapMenu(openMenu(main), "Giv feedback");
		final FeedbackActivity feedback = launch(FeedbackActivity.class, shadowOf(main).getNextStartedActivity());

		((TextView) feedback.findViewById(R.id.feedback_message)).setText("Hul i vejen ved afk\u00f8rsel 12");
		feedback.findViewById(R.id.sendbutton).performClick();
		// The dialog appears once the send has finished, so the test waits until its message
		// equals the success string.
		waitFor("the success text", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& feedback.getString(R.string.feedback_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		assertEquals(1, server.feedback().size());
		// The server stores the message as a text that starts with the "Besked:" line; the reply
		// flag was never set, so it reads "Nej".
		assertTrue(server.feedback().get(0).startsWith("Besked: Hul i vejen ved afk\u00f8rsel 12\n"));
		assertTrue(server.feedback().get(0).contains("\u00d8nsker svar: Nej"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void emptyMessageIsRefusedAndAServerErrorShowsTheFailureText() {
		final FeedbackActivity feedback = launch(FeedbackActivity.class, new Intent(context(), FeedbackActivity.class));
		TextView message = feedback.findViewById(R.id.feedback_message);
		TextInputLayout wrapper = feedback.findViewById(R.id.feedback_message_wrapper);

		// A message of only spaces counts as empty, so this exercises the trimming as well as the
		// empty case.
		message.setText("   ");
		feedback.findViewById(R.id.sendbutton).performClick();
		idle(100);
		assertEquals("Venligst indtast en besked.", wrapper.getError().toString());
		message.setText("Skilt faldet");
		// Editing the text clears the field's error before any new send.
		assertNull(wrapper.getError());

		server.failNext("feedback/send", 500);
		feedback.findViewById(R.id.sendbutton).performClick();
		waitFor("the failure text", () -> feedback.getString(R.string.feedback_failed).equals(ShadowToast.getTextOfLatestToast()));
		// After a failure the screen stays open, so the user can try again.
		assertFalse(feedback.isFinishing());
		assertEquals(1, server.received("feedback/send").size());
		// The call reached the server once, but the 500 answer kept it out of the stored feedback.
		assertTrue(server.feedback().isEmpty());
	}
}
