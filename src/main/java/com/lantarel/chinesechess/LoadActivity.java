package com.lantarel.chinesechess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import unnamed.GameUtils;

public class LoadActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate so the locale is already set when the activity is created.
        // This screen then opens MenuActivity and finishes, so Back on the menu leaves the app.
        GameUtils.applyLocale(this);

        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();
    }
}
