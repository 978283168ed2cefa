/*
 * Builds a screen listing the contacts in SocialDistance.contactos whose accumulated time reaches
 * SocialDistance.tiempoContacto. Each contact's count is taken as 5-second ticks. Contacts are
 * grouped under date headers, and the longest one is repeated in a MAX line. Contacts flagged
 * eliminat are skipped. Continue returns RESULT_CANCELED and Clear returns RESULT_OK, so the
 * calling activity decides from the result code what to do with the list.
 */
package com.zenvolio.software.sd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Contactes extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactes);
		
		Button btnContinueButton = (Button) findViewById(R.id.continue_button);
	    Button btnClearButton    = (Button) findViewById(R.id.clear_button);
		LinearLayout layout = (LinearLayout)findViewById(R.id.container);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The title shows the threshold in seconds, for example "... > 60s".
		String titol = this.getString(R.string.LLISTA_CONTACTES);
		titol = titol + " > " + SocialDistance.tiempoContacto + "s";
		TextView transportTitol = (TextView)findViewById(R.id.titol);
		transportTitol.setText(titol);
		
		String sMax = "";
		TextView transportMax = (TextView)findViewById(R.id.maxContacte);
		TextView transport = null;
		SocialDistance.Contact contact = null;
		
		Calendar calendar = new GregorianCalendar();
		int secs = 0;
		String daytext = "";
		String text = "";
		String hourtext = "";
		String data = "";
		
		try
		{
			// bErase marks the current contact as skipped. bDone ends the loop, and it stays true
			// past an iteration only when an exception is caught.
			boolean bErase = false;
		    boolean bDone = false;
		    int maxTime = 0;
		    int size = SocialDistance.contactos.size();
		    // The loop stops early only when bDone is still true at the end of an iteration, which
		    // happens after any exception in either try block.
		    for (int i = 0;i < size && !bDone;i++)
		    {
		    	bDone = false;
	    	    try
		    	{
		    		 contact = SocialDistance.contactos.get(i);
	
					 if (contact.eliminat)
					 {
						 bErase = true;
						 bDone = false;
					 }
		    	}
		    	catch (Exception e)
				{
		    		 bDone = true;
				}
		    	//--------------------
	    	    try
	    	    {
					if (!bDone && !bErase) 
					{
						////////
						// 5 seconds iterations
			    	    secs = 5*contact.count;
			    	    if (secs >= SocialDistance.tiempoContacto)
			    	    {
					        calendar.setTimeInMillis(contact.temps);
					        
						    // The date layout depends on the IDIOMA string resource.
						    if ("en".equals(this.getString(R.string.IDIOMA))){
						      daytext = calendar.get(Calendar.YEAR)+"/"+ calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "\r\n";
						    }else{
						      daytext = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
						    }
						    // A new header is added whenever this contact's day text differs from
						    // the previous listed contact's, so consecutive contacts on the same
						    // day share one header.
						    if (!daytext.equals(data))
						    {
						      //incloure la informació del dia
						      transport = new TextView(this);
						      transport.setLayoutParams(lp);
						      transport.setText("[ "+daytext+" ]");
						      transport.setTextColor(Color.WHITE);
						      transport.setBackgroundColor(Color.BLACK);
						      layout.addView(transport);
						      data = daytext;
						    }                   

					        text = "";
							//Afegir la informació de la llista
						    hourtext = "" + (calendar.get(Calendar.HOUR_OF_DAY)<10?(text + " "):text);
						    hourtext += calendar.get(Calendar.HOUR_OF_DAY)+":";
						    hourtext += calendar.get(Calendar.MINUTE)<10?"0":"";
					        hourtext += calendar.get(Calendar.MINUTE);
							
					        hourtext = hourtext + " " + contact.nom;
						    // Only a strictly larger time replaces the maximum, so on a tie the
						    // first contact listed stays as MAX.
						    if (maxTime < secs)
						    {
						    	maxTime = secs;
						    	bDone = true;
						    }
						    int r = 0;
						    int m = 0;
						    int s = secs;
						    // Whole hours and minutes carry over: 3600 shows as "1h", and 3661 as
						    // "1h1m1s".
						    while (s >= 3600)
						    {
						       s -= 3600;
						       r++;
						    }
						    while (s >= 60)
						    {
						       s -= 60;
						       m++;
						    }
							hourtext = hourtext + " ";
						    if (r>0) hourtext = hourtext + r +"h";
						    if (m>0) hourtext = hourtext + m +"m";
						    if (s>0) hourtext = hourtext + s +"s";
						    if (bDone)  sMax  = hourtext;

						    transport = new TextView(this);
							transport.setLayoutParams(lp);
							transport.setText("   " + hourtext);
							transport.setTextColor(Color.BLACK);
							transport.setBackgroundColor(Color.WHITE);
	
							layout.addView(transport);    		
			        	}
		    			// Resets the flag set by the maximum check so that finding a new maximum
		    			// does not end the loop.
		    			bDone = false;
			      	}
				}
				catch (Exception e)
				{
		    		 bDone = true;
				}
					
		    	// Cleared each iteration so that a flagged contact hides only itself.
		    	bErase = false;
		    }
		}	
		catch (Exception e)
		{
			
		}
		
		// When no contact met the threshold, the MAX label keeps its layout text.
		if ("".equals(sMax) == false) transportMax.setText("MAX:" + sMax);
		
		btnContinueButton.setOnClickListener(new View.OnClickListener() {
		    	        public void onClick(View v) {
		    	        	Intent intent = new Intent();
		    	        	setResult(RESULT_CANCELED, intent);
		    	        	finish();
		    	        }
		    	      });

		btnClearButton.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	Intent intent = new Intent();
    	        	setResult(RESULT_OK, intent);
    	        	finish();
    	        }
    	      });

	}
}
