// Stand-in for Qt's Android bindings class of the same name, which no registry serves: the activity
// that a notification opens, whose resume and pause set QtApplication.isActivityVisible().
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		QtApplication.activityVisible = true;
	}

	@Override
	protected void onPause()
	{
		QtApplication.activityVisible = false;
		super.onPause();
	}
}
