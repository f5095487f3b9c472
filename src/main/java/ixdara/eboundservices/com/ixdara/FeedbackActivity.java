/*
 * Sends feedback through a mail app. The trimmed text goes out as the body of a mailto intent with
 * no recipient, and the screen closes once the chooser has started.
 */
package ixdara.eboundservices.com.ixdara;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Hands the user's message to the mail app, with the subject "Feedback".
 */
public class FeedbackActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bglist));
		final EditText editFeedback = (EditText) findViewById(R.id.editFeedback);

		findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = editFeedback.getText().toString().trim();
				// Trimmed first, so text made only of spaces counts as empty and just shows the
				// toast.
				if (message.isEmpty()) {
					Toast.makeText(FeedbackActivity.this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// Only mail apps answer SENDTO with a mailto URI.
				Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
				mail.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(mail, getString(R.string.mail_app)));
				// Closed at once, so going back from the mail app does not return to the form.
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item, the Up arrow included, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}
}
