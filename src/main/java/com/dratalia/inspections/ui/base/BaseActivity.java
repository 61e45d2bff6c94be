package com.dratalia.inspections.ui.base;

import android.support.v7.app.AppCompatActivity;

/**
 * The native screens' base: each draws its own title bar under the app's theme.
 */
public class BaseActivity extends AppCompatActivity {
}
