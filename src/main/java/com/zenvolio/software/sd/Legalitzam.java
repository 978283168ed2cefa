/*
 * Legal acceptance screen that shows the LEGAL_LINK resource as a link. Accept returns RESULT_OK
 * and cancel returns RESULT_CANCELED, so the caller decides whether to proceed from the result
 * code.
 */
package com.zenvolio.software.sd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Legalitzam extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legal);
		
		Button btnAcceptButton = (Button) findViewById(R.id.accept_button);
	    Button btnCancelButton  = (Button) findViewById(R.id.cancel_button);
		
		TextView link = (TextView)  findViewById(R.id.link);
		// Html.fromHtml turns the anchor into styled text, and the same resource serves as both
		// the link target and the visible text.
		link.setText(Html.fromHtml("<A HREF="+this.getString(R.string.LEGAL_LINK)+">"+this.getString(R.string.LEGAL_LINK)+"</A>"));
	
		btnCancelButton.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	Intent intent = new Intent();
    	        	setResult(RESULT_CANCELED, intent);
    	        	finish();
    	        }
    	      });

		btnAcceptButton.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	Intent intent = new Intent();
    	        	setResult(RESULT_OK, intent);
    	        	finish();
    	        }
    	      });

	}

}
