/*
 * Shows the bundled privacy policy page in a web view and keeps the next-step button disabled
 * until the checkbox is ticked. Each tick or untick is saved through AppSettings and toggles the
 * button, and pressing the enabled button opens MainActivity.
 */
package com.dalrorio.airselfie2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dalrorio.settings.AppSettings;

public class PolicyActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private final static String POLICY_URL = "file:///android_asset/privacy_policy.html";

	private WebView mWebView;
	private Button mNextStepBtn;
	private CheckBox mCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.policy_activity_layout);

		mNextStepBtn = findViewById(R.id.next_step_button);
		// Starts disabled, so the user must tick the checkbox first; only onCheckedChanged enables
		// it.
		mNextStepBtn.setEnabled(false);
		mNextStepBtn.setOnClickListener(this);
		
		mCheckBox = findViewById(R.id.check);
		mCheckBox.setOnCheckedChangeListener(this);

		mWebView = findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(POLICY_URL);

	}

	@Override
	public void onClick(View v) {
		if (v.equals(mNextStepBtn)) {
			Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.equals(mCheckBox)) {
			// Unticking saves false, so the saved flag always matches the box's current state, not
			// just its first acceptance.
			AppSettings.getInstance(this).setPolicyRead(isChecked);
			mNextStepBtn.setEnabled(isChecked);
		}

	}

}
