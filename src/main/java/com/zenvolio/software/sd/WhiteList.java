/*
 * Shows one checkbox per distinct contact name, checked when that contact is flagged eliminat. On
 * continue, each checkbox's state is written back to every contact that shares its name, and the
 * screen returns RESULT_OK. The selected list and checkBoxes are kept in step, so index j in one
 * matches index j in the other.
 */
package com.zenvolio.software.sd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class WhiteList extends Activity {
	public ArrayList<CheckBox> checkBoxes;
	/**
	 * A snapshot of the contact list size taken in onCreate, which the click handler also uses as
	 * its loop bound.
	 */
	public int contactCount = 0;
	
	/**
	 * These static accessors let the anonymous click listener reach this activity's fields.
	 */
	public static int getContactCount(WhiteList list)
	{
		return list.contactCount;
	}

	public static ArrayList getCheckBoxes(WhiteList list) {
		return list.checkBoxes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whitelist);
		
		Button btnContinueButton = (Button) findViewById(R.id.continue_button);
	    LinearLayout layout = (LinearLayout)findViewById(R.id.container);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        CheckBox checkBox = null;
        contactCount = SocialDistance.contactos.size();
        checkBoxes = new ArrayList<CheckBox>(contactCount);
        boolean found = false;
        // one checkbox per distinct contact name
        ArrayList<SocialDistance.Contact>selected = new ArrayList<SocialDistance.Contact> ();
		// An exception while building the list is swallowed, leaving only the checkboxes added so
		// far.
		try
		{
			for (int i = 0;i < contactCount;i++)
			{
				found = false;
				for (int j=0;j < selected.size();j++)
				{
					// The first contact with a name sets that box's initial state. For example, A
					// (not flagged), B, A (flagged) gives two boxes, with A unchecked.
					if (selected.get(j).nom.equals(SocialDistance.contactos.get(i).nom))
					{
			        	found = true;
			        	// Setting j to the size ends the inner loop like a break.
			        	j = selected.size();
					}
				}
				if (found == false)
				{
					checkBox = new CheckBox(this);
			        checkBox.setLayoutParams(lp);
			        checkBox.setChecked(SocialDistance.contactos.get(i).eliminat);
			        checkBox.setText(SocialDistance.contactos.get(i).nom);
			        selected.add(SocialDistance.contactos.get(i));
			        checkBoxes.add(checkBox);
		
			        layout.addView(checkBox);
				}
	        }
        }
        catch (Exception e)
		{
        	
		}
		
		btnContinueButton.setOnClickListener(new View.OnClickListener() {
		    	        public void onClick(View v) {
		    	        	try
		    	    		{
		    	        		// If the contact list has shrunk since onCreate, get(i) throws;
		    	        		// the catch then skips the remaining updates, but the screen still
		    	        		// returns RESULT_OK.
		    	        		for (int i = 0;i < getContactCount(WhiteList.this);i++)
		    	        		{
		    	        			for (int i2=0;i2 < selected.size();i2++)
					        		{
		    	        				if (SocialDistance.contactos.get(i).nom.equals(selected.get(i2).nom))
		    	        				{
		    	        					// Every contact with this name gets the same flag,
		    	        					// taken from the checkbox at the matching index i2.
		    	        					SocialDistance.contactos.get(i).eliminat = ((CheckBox) getCheckBoxes(WhiteList.this).get(i2)).isChecked();
		    	        					i2 = selected.size();
		    	        				}
					        		}
		   
		    	        		}
		    	        	}
		    	        	catch (Exception e)
		    	       		{
		    	        		
		    	        	}
		    	        	
		    	        	Intent intent = new Intent();
		    	        	setResult(RESULT_OK, intent);
		    	        	finish();
		    	        }
		    	      });
	}
}
