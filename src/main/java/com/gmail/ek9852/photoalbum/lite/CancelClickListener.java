/*
 * Handles a click by marking the held activity's result as canceled and then finishing that
 * activity.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.view.View;

class CancelClickListener implements View.OnClickListener
{
	final Activity activity;
  CancelClickListener(Activity activity)
  {
	  this.activity = activity;
  }
  @Override
	public void onClick(View v)
	{
	  activity.setResult(Activity.RESULT_CANCELED);
	  activity.finish();	    
	}
}
