/*
 * Registers activity lifecycle callbacks on the application and tracks started activities in this
 * instance's counter. Only the started and stopped callbacks change anything, and the listener
 * fires only when the count crosses between 0 and 1.
 */
package com.tortetec.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app comes to the front or goes to the back, by counting started activities:
 * front when the count goes from 0 to 1, back when it goes from 1 to 0.
 */
public class AppFrontBackUtil {

    /**
     * All callback sets that this instance registers update this one counter.
     */
    private int startedCount = 0;

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }

    public void register(Application application, final OnAppStatusListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                // When moving from activity A to B, Android starts B before stopping A, so the
                // count goes 1, 2, 1 and neither onFront nor onBack fires.
                if (startedCount == 1 && listener != null) {
                    listener.onFront();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A null listener is allowed; the count is still kept so later edges stay correct.
                startedCount--;
                if (startedCount == 0 && listener != null) {
                    listener.onBack();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
