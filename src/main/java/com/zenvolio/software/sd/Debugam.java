/*
 * Shows the text passed in the LOGS extra and closes with RESULT_CANCELED when the continue button
 * is pressed.
 */
package com.zenvolio.software.sd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Debugam extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		
		Button btnAcceptButton = (Button) findViewById(R.id.continue_button);
		
		((TextView)findViewById(R.id.info)).setText("******   DEBUG   ******");
		
		// The banner set just above is replaced at once by the LOGS text supplied by the starting
		// activity.
		Intent intent = getIntent();
		String data = intent.getStringExtra("LOGS");
		((TextView)findViewById(R.id.info)).setText(data);
		
		btnAcceptButton.setOnClickListener(new View.OnClickListener() {
	    	        public void onClick(View v) {
	    	        	Intent intent = new Intent();
	    	        	setResult(RESULT_CANCELED, intent);
	    	        	finish();
	    	        }
	    	      });
	}

}
