/*
 * Shows either a registered screen or a register screen with an ad banner, chosen by
 * isPremiumBuild and a "premLic" intent extra that defaults to true. The registered screen's
 * padlock checkbox writes PADLOCK and restartKey, which FlashLightActivity reads to hide its
 * register item and to refresh its menu. The body text depends on the intent extras: an unlicensed
 * message, a shake or enable notice, or the layout's text with the service's launch count filled
 * in.
 */
package net.rallerix.flashlight.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class Register extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
	private static String licenseSuffix = "d";
	private Toolbar toolbar;

	/**
	 * Premium depends only on the package name: a name ending in "d" returns true and any other
	 * ending returns false.
	 */
	public static boolean isPremiumBuild(Context context) {
		return context.getPackageName().endsWith(licenseSuffix);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.Button01) {
			this.finish();
		}
		else if (v.getId() == R.id.Button02) {
			String uri = FeatureFlags.enabled ? "http://www.amazon.com/gp/mas/dl/android?p=com.example.app"
					: "market://details?id=com.example.app";

			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(uri));
			try {
				this.startActivity(marketIntent);
			}
			catch (Exception ex) {
				Toast.makeText(this, FeatureFlags.enabled ? R.string.no_market_amazon : R.string.no_market,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		// An absent extra counts as licensed; only an explicit false switches to the unlicensed
		// text and the buy button.
		boolean licensed = intent.getBooleanExtra("premLic", true);

		String bodyText = "";
		// A premium build with premLic false still gets the register layout and the ad banner.
		if (Register.isPremiumBuild(this) && licensed) {
			this.setContentView(R.layout.registered);
			bodyText = this.getString(FeatureFlags.enabled ? R.string.registered_text_amazon
					: R.string.registered_text_google);

			CheckBox checkBox = (CheckBox) this.findViewById(R.id.checkBox1);
			checkBox.setChecked(this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).getBoolean("PADLOCK", false));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					Register.this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).edit()
							.putBoolean("PADLOCK", checked).commit();
					// restartKey is set together with PADLOCK so that FlashLightActivity's
					// onResume refreshes its menu once.
					Register.this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).edit()
							.putBoolean(AppUtils.restartKey, true).commit();
				}
			});
		}
		else {
			this.setContentView(R.layout.register);
			bodyText = this.getString(FeatureFlags.enabled ? R.string.register_text_amazon
					: R.string.register_text_google);

			MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
			AdView mAdView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		Button button02 = (Button) this.findViewById(R.id.Button02);
		button02.setOnClickListener(this);
		this.findViewById(R.id.Button01).setOnClickListener(this);

		SharedPreferences prefs = this.getSharedPreferences("flashService", MODE_PRIVATE);
		long launch_count = prefs.getLong("launch_count", 0);

		TextView textView01 = (TextView) this.findViewById(R.id.TextView01);
		if (!licensed) {
			textView01.setText(this.getString(R.string.unlicensed_dialog_body));
			button02.setText(this.getString(R.string.buy_button));
		}
		else {
			// Shake takes priority over enable when both extras are true.
			if (intent.getBooleanExtra(AppUtils.shakeKey, false)) {
				textView01.setText(this.getString(R.string.shake_not));
			}
			else if (intent.getBooleanExtra(AppUtils.autoEnableKey, false)) {
				textView01.setText(this.getString(R.string.enable_not));
			}
			else {
				// Any "XXX" in the layout's text becomes the stored launch count, so a count of 6
				// puts "6" there, and the flag-chosen body text is appended.
				String templateText = textView01.getText().toString();
				String text = templateText.replace("XXX", Long.toString(launch_count)) + bodyText;
				textView01.setText(text);
			}
		}

		toolbar = (Toolbar) this.findViewById(R.id.my_awesome_toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);

		// Toolbar item clicks go through onOptionsItemSelected, where the home item acts as back.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Register.this.onOptionsItemSelected(item);
				return true;
			}
		});
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}
}
