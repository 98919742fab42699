/*
 * Opens BrowerActivity right away and finishes, so this screen only forwards and does not stay in
 * the back stack.
 */
package com.zalrivia.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrivia.athlete_list.BrowerActivity;

public class StartActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, BrowerActivity.class));
		finish();
	}
}
