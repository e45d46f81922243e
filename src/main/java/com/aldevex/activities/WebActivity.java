package com.aldevex.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.fragments.BaseWebFragment;

/**
 * Shows the web page whose address is in the "com.aldevex.URL" extra.
 */
public class WebActivity extends BaseActivity {

	public static final String EXTRA_URL = "com.aldevex.URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra(EXTRA_URL);
		if (TextUtils.isEmpty(url)) {
			finish();
		} else if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, BaseWebFragment.newWebPage(url), BaseWebFragment.TAG)
					.commit();
		}
	}
}
