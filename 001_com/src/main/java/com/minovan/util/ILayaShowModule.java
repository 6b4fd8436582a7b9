/*
 * Callback contract for a host to show, advance and hide loading progress, and to show or hide a
 * plugin view.
 */
package com.minovan.util;

import android.view.View;

public interface ILayaShowModule {
    void onShowLoadingView();
    void onLoadingProgress(float progress);
    void onHideLoadingView();

    void onShowPluginView(View view, int screenOrientation, boolean isFullScreen, Object gamePlugin);
    void onHidePluginView();
}
