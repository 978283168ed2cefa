/*
 * Builds an about and share screen. The infoApp label gets the package version and " FREE"
 * appended, and the info label gets two share strings. The store link is copied to the clipboard,
 * and the store page is loaded into a WebView. Continue returns RESULT_CANCELED.
 */
package com.zenvolio.software.sd;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class Informam extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_informa);
		
		Button btnContinueButton = (Button) findViewById(R.id.continue_button);
		
		btnContinueButton.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	Intent intent = new Intent();
    	        	setResult(RESULT_CANCELED, intent);
    	        	finish();
    	        }
    	      });

		TextView transport = (TextView)findViewById(R.id.infoApp);
		String msg = (String)transport.getText();
		// If the package lookup fails, the version is left out but " FREE" is still appended.
		try{
			PackageInfo pInfo = this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
			msg = msg + " v" + pInfo.versionName;
		}catch (Exception e){}
		msg += " FREE";
		transport.setText(msg);

		// info first receives the version text, then the share strings below replace it.
		transport = (TextView)findViewById(R.id.info);
		transport.setText(msg);

		msg = this.getString(R.string.INFO_COMPARTEIX1);
		msg = msg + "\r\n\r\n" + this.getString(R.string.INFO_COMPARTEIX2);
		transport = (TextView)findViewById(R.id.info);
		transport.setText(msg);
		
	    // The clipboard is overwritten each time this screen is created, with no user action.
	    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    ClipData clip = ClipData.newPlainText(this.getString(R.string.APLICATIU), "https://play.google.com/store/apps/details?id=com.example.software.sd");
	    clipboard.setPrimaryClip(clip);
	    		
		// Any failure while setting up the WebView is caught, so the rest of the screen still
		// works.
		try
		{
			WebView webView = (WebView)findViewById(R.id.web);
			webView.setWebChromeClient(new WebChromeClient());
	    	webView.getSettings().setJavaScriptEnabled(true);
	    	webView.clearCache(false);
	    	webView.loadUrl("https://play.google.com/store/apps/details?id=com.example.software.sd");
		}
		catch (Exception e)
		{
			
		}
		
	}
}
