/*
 * Forwards fragment lifecycle events to an ImmersionProxy from the ImmersionBar library. Each
 * lifecycle override calls the superclass first, then passes the same argument, if any, to one
 * proxy method. The ImmersionOwner methods n, i, e and q are left empty and s returns true.
 * Subclasses style the bars through setupImmersionBar.
 */
package com.mivotra.dejavu.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.mivotra.dejavu.R;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.components.ImmersionOwner;
import com.gyf.immersionbar.components.ImmersionProxy;

public abstract class BaseImmersionFragment extends BaseFragment implements ImmersionOwner {
  /**
   * Created at field initialisation with this fragment as owner, so it exists before any forwarded
   * callback runs.
   */
  private ImmersionProxy immersionProxy = new ImmersionProxy(this);

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    immersionProxy.h(isVisibleToUser);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    immersionProxy.a(savedInstanceState);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    immersionProxy.c(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    immersionProxy.d();
  }

  @Override
  public void onPause() {
    super.onPause();
    immersionProxy.f();
  }

  @Override
  public void onResume() {
    super.onResume();
    immersionProxy.g();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    immersionProxy.b(newConfig);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    immersionProxy.e(hidden);
  }

  @Override
  public void n() {

  }

  @Override
  public void i() {

  }

  @Override
  public boolean s() {
    return true;
  }

  @Override
  public void e() {

  }

  @Override
  public void q() {

  }

  /**
   * Makes the status bar transparent, pads titleBarView as the title bar, colours the navigation
   * bar white and turns keyboard handling on. lightColor feeds statusBarDarkFont, so true gives
   * dark status-bar text over a light toolbar.
   */
  protected void setupImmersionBar(View titleBarView, boolean lightColor) {
    ImmersionBar.with(this)
        .titleBar(titleBarView)
        .transparentStatusBar()
        .statusBarDarkFont(lightColor)
        .navigationBarColor(R.color.white)
        .keyboardEnable(true)
        .init();
  }
  protected void setupImmersionBarLight(View titleBarView) {setupImmersionBar(titleBarView, true);}
}
