package com.tortetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.base.BaseActivity;
import com.tortetec.bean.Interaction;
import com.tortetec.fragment.PhotoSetFragment;
import com.tortetec.fragment.VideoFragment;

/**
 * The hub once the camera is connected: the record page (MyApp.page 0) or the photo page (1) in
 * one container, and a tab row that switches between them or opens the camera's files.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        VideoFragment.OnFragmentInteractionListener, PhotoSetFragment.OnFragmentInteractionListener {
    private boolean isRecording = false;
    private boolean isFirst = true;
    private long lastTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.rg_recoder).setOnClickListener(this);
        findViewById(R.id.rg_photo).setOnClickListener(this);
        findViewById(R.id.rg_file).setOnClickListener(this);
        showPage(MyApp.page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page's view exists by now: fit it to the way the phone is held.
        checkScreenOrientation();
    }

    @Override
    public void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        fitLiveView(true);
    }

    @Override
    public void onPortraitOrientation() {
        super.onPortraitOrientation();
        fitLiveView(false);
    }

    /**
     * Landscape: the tab row gives way and the page's live view takes the whole screen, under the
     * page's bars. Portrait: the live view sits between the bars above the tab row.
     */
    private void fitLiveView(boolean landscape) {
        findViewById(R.id.tabs).setVisibility(landscape ? View.GONE : View.VISIBLE);
        View live = findViewById(R.id.videoview_container);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) live.getLayoutParams();
        params.topMargin = landscape ? 0 : getResources().getDimensionPixelSize(R.dimen.bar_height);
        params.bottomMargin = landscape ? 0 : getResources().getDimensionPixelSize(R.dimen.controls_height);
        live.setLayoutParams(params);
    }

    private void showPage(int page) {
        MyApp.page = page;
        Fragment fragment = page == 1 ? new PhotoSetFragment(this) : new VideoFragment(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        if (isRecording) {
            mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_stop_record);
            return;
        }
        switch (v.getId()) {
            case R.id.rg_recoder:
                if (MyApp.page != 0) {
                    showPage(0);
                }
                break;
            case R.id.rg_photo:
                if (MyApp.page != 1) {
                    showPage(1);
                }
                break;
            case R.id.rg_file:
                startActivity(new Intent(this, ListActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onFragmentInteraction(Interaction interaction) {
        if (interaction.getType() == 1) {
            isRecording = interaction.isRecording();
        }
    }

    @Override
    public void onBackPressed() {
        if (isFirst || System.currentTimeMillis() - lastTimeMillis >= 2000) {
            mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_exit_app);
            lastTimeMillis = System.currentTimeMillis();
            isFirst = false;
        } else {
            MyApp.isExit = true;
            finish();
        }
    }
}
