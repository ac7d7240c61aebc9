/*
 * Shows the FAQ layout under its title with an up arrow in the action bar; pressing that arrow
 * acts as the back key, and every other menu item is reported as not handled.
 */
package com.pelbezo.punku.presentation;

import android.os.Bundle;
import android.view.MenuItem;

import com.pelbezo.punku.R;

/**
 * Preguntas frecuentes, abiertas desde la ayuda.
 */
public class FAQActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq);

        setTitle(R.string.faq_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
