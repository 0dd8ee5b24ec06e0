package com.chat.uikit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen after sign-in: the tabs of the app above the bottom bar (ReferenceNavigationView).
 */
public class TabActivity extends AppCompatActivity {
    private ReferenceNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tab_main);
        bottomNavigation = findViewById(R.id.bottomNavigation);
        bottomNavigation.setSelectedItemId(R.id.i_chat);
    }
}
