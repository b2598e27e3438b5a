/*
 * Fragment counterpart of the activity's orientation handling. Landscape sets the hosting
 * activity's fullscreen window flag and portrait clears it, either on a configuration change or
 * when checkScreenOrientation is called. The lifecycle overrides only pass through to the
 * superclass.
 */
package com.tortetec.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.adse.xplayer.IOrientationChanged;

public class BaseFragment extends Fragment implements IOrientationChanged {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscapeOrientation();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortraitOrientation();
        }
    }

    /**
     * Reads the current orientation, for use when the fragment starts rather than only on a
     * change.
     */
    public void checkScreenOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscapeOrientation();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortraitOrientation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLandscapeOrientation() {
        // getActivity() is null once the fragment is detached, so this method and
        // onPortraitOrientation must run only while the fragment is attached.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onPortraitOrientation() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Clears only the fullscreen bit and leaves the other window flags as they were.
        lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(lp);
    }


}
