/*
 * Opens a mail composer or the app's store page for feedback, contact and rating. All three go
 * through start, which turns a missing handler app into a short toast instead of an exception.
 */
package dk.jalvador.medi.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import dk.jalvador.medi.preferences.Preferences;

public class FeedbackHelper {

	public static void sendFeedback(Context context) {
		sendMail(context, "Medi feedback");
	}

	public static void contact(Context context) {
		sendMail(context, "Medi");
	}

	/**
	 * Opens the market page of this app and remembers that the user has rated.
	 */
	public static void rate(Context context) {
		// The market scheme with this package name opens the app's own store page.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		start(context, intent, "No market app was found");
		// Set even when no market app was found, because start swallows that failure and returns
		// normally.
		Preferences.setHasRated(true);
	}

	/**
	 * The user picks the mail app and the recipient.
	 */
	private static void sendMail(Context context, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// No EXTRA_EMAIL is added, so the user enters the recipient in the chosen app.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		start(context, Intent.createChooser(intent, subject), "No e-mail app was found");
	}

	private static void start(Context context, Intent intent, String failure) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, failure, Toast.LENGTH_SHORT).show();
		}
	}
}
