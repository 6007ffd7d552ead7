/*
 * Collects a problem description and sends it as a plain-text email through a chooser, followed by
 * a debug header and the device brand text filled in by AppUtils.showBrand; Button01 cancels.
 */
package net.rallerix.flashlight.lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class Report extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
	private EditText problemDesc;
	private TextView brandView;

	public void onClick(View view) {
		if (view.getId() == R.id.Button01) {
			this.finish();
		}
		else {
			String message = this.problemDesc.getText().toString() + this.getString(R.string.email_debug_head)
					+ this.brandView.getText().toString();

			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("text/plain");
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { this.getString(R.string.email) });
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.email_subject));
			mailIntent.putExtra(Intent.EXTRA_TEXT, message);
			this.startActivity(Intent.createChooser(mailIntent, this.getString(R.string.email_intent)));

			this.finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window w = this.getWindow();
		// requestFeature must be called before setContentView, and the icon is set once the
		// content view exists.
		w.requestFeature(Window.FEATURE_LEFT_ICON);

		this.setContentView(R.layout.report);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);

		this.brandView = (TextView) this.findViewById(R.id.brand);
		AppUtils.showBrand(this.brandView, this);

		this.findViewById(R.id.Button01).setOnClickListener(this);
		this.findViewById(R.id.Button02).setOnClickListener(this);

		this.problemDesc = (EditText) this.findViewById(R.id.problemdesc);
	}
}
