/*
 * Shows the legal information screen with its layout and title, and makes the action bar's home
 * button act as the back key.
 */
package com.pelbezo.punku.presentation;

import android.os.Bundle;
import android.view.MenuItem;

import com.pelbezo.punku.R;

public class LegalActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal);

        setTitle(R.string.infolegal_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		// app icon in action bar clicked; go back
    		onBackPressed();
    		// Only the home item is consumed; every other item returns false so the framework can
    		// handle it.
    		handled = true;
    	default:
    		
    	}

    	return handled;
    }
    
    
}
