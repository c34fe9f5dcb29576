/*
 * Sets up shared state when the process starts, before any activity: AddData.init runs first, then
 * AppSett.readPreference loads the settings. The tracker is made on its first request;
 * synchronized stops two threads from making two.
 */
package kb2.soft.carexpenses;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;

public class ApplicationAnalytics extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        AddData.init(this);
        AppSett.readPreference(this);
    }

    /** The screens' tracker (a stand-in that only logs, see stubs/). */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) mTracker = new Tracker();
        return mTracker;
    }
}
