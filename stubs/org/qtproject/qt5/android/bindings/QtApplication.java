// Stand-in for Qt's Android bindings class of the same name, which no registry serves: only the
// member that the service calls. Qt's own one hosts the app's C++ side.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application
{
	static boolean activityVisible = false;

	/** True while a QtActivity is resumed. */
	public static boolean isActivityVisible()
	{
		return activityVisible;
	}
}
