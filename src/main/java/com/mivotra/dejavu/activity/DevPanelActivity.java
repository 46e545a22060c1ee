/*
 * Developer panel screen: onCreate loads DevPanelFragment as the root fragment,
 * openRexxarLocalPanel pushes a DevRexxarConfigFragment over it, and updateRexxarConfig hands a
 * RexxarLocalConfig back to the panel fragment beneath.
 */
package com.mivotra.dejavu.activity;

import app.fragment.DevPanelFragment;
import app.fragment.DevRexxarConfigFragment;

import app.base.BaseActivity;
import app.base.BaseFragment;

import android.os.Bundle;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.gyf.immersionbar.ImmersionBar;

public class DevPanelActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dev_panel);
    DevPanelFragment devPanelFragment = DevPanelFragment.newInstance();
    //状态栏沉浸
    ImmersionBar.with(this).statusBarDarkFont(true).init();

    extraTransaction().setTag("dev_panel")
      .loadRootFragment(R.id.fragment_container, devPanelFragment);
  }

  public void openRexxarLocalPanel() {
    DevRexxarConfigFragment rexxarConfig = new DevRexxarConfigFragment();
    extraTransaction().setTag("rexxar_local")
      .start(rexxarConfig);
  }

  public void updateRexxarConfig(RexxarLocalConfig config) {
    // Call this only while the Rexxar config fragment is on top, because the cast requires it;
    // that fragment's previous fragment is the panel that receives the config.
    BaseFragment currentFragment = ((DevRexxarConfigFragment) getTopFragment()).getPreFragment();
    if (currentFragment != null && currentFragment instanceof DevPanelFragment) {
      ((DevPanelFragment) currentFragment).applyLocalConfig(config);
    }
  }
}
