package com.zalrivia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Entry point that immediately forwards to BrowerActivity and removes itself from the back stack.
 */
public class StartActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, BrowerActivity.class));
		finish();
	}
}
