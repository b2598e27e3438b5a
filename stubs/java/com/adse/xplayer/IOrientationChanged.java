/*
 * Plain stand-in for com.adse.xplayer (the vendor's video player; no registry serves it and no
 * real decoder can run here), written from its callers: the orientation callbacks that
 * BaseActivity, BaseFragment and the player views implement.
 */
package com.adse.xplayer;

public interface IOrientationChanged {
    void onLandscapeOrientation();

    void onPortraitOrientation();
}
