/*
 * Shows a customer-service chat from the qiyukf SDK inside the app's fragment stack. newInstance
 * stores a QiyuPayload in the arguments. onCreate turns it into a ConsultSource, copying only the
 * config values that pass their checks. onCreateView sets up the toolbar, creates a
 * ServiceMessageFragment from the title and ConsultSource, and hands it to a fragment transaction
 * for consult_fragment_root; onDestroy hands it to another. Back presses, from the toolbar button
 * or j(), go to the chat fragment first.
 */
package com.mivotra.dejavu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.qiyu.QiyuPayload;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadConfig;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadProduct;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadSource;
import com.mivotra.dejavu.qiyu.QiyuHelper;
import com.mivotra.dejavu.util.AliyunLogConstants;
import com.mivotra.dejavu.util.BusEvent.MessageEvent;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.Res;
import com.google.gson.Gson;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.QuickEntry;
import com.qiyukf.unicorn.ui.fragment.ServiceMessageFragment;

import io.sentry.Sentry;

import java.util.ArrayList;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeajvuConsultFragment extends BaseImmersionFragment {

  private Toolbar toolbar;
  private FrameLayout toolbarBackBtnLayout;
  private TextView toolbarTitle;

  private String title;
  private ConsultSource consultSource;
  /**
   * Null only when the fragment has no arguments. A null payload in the arguments is replaced by a
   * default that carries the page title.
   */
  private QiyuPayload payload;
  private ViewGroup fragmentRoot;

  public static DeajvuConsultFragment newInstance(QiyuPayload payload) {
    DeajvuConsultFragment fragment = new DeajvuConsultFragment();
    Bundle args = new Bundle();
    args.putParcelable("payload", payload);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();

    if (args == null) {
      // Without arguments, payload, title and consultSource stay null.
      return;
    }
    payload = args.getParcelable("payload");

    if (payload == null) {
      payload = new QiyuPayload();
      payload.title = Res.getString(R.string.qiyu_page_title);
    }

    title = payload.title;

    // ConsultSource：页面来源
    QiyuPayloadSource consultSourcePayload = payload.source;

    if (consultSourcePayload != null) {
      consultSource = new ConsultSource(consultSourcePayload.url, consultSourcePayload.title, consultSourcePayload.custom);
    } else {
      // With no source, all three ConsultSource strings are empty.
      consultSource = new ConsultSource("", "", "");
    }

    // ConsultSource：配置类
    QiyuPayloadConfig consultSourceConfig = payload.config;

    if (consultSourceConfig != null) {
      // The config uses sentinels: ids are copied only when above 0, vipLevel only when above -1.
      // Example: staffId 0 and vipLevel 0 leave staffId at ConsultSource's own value and set
      // vipLevel to 0.
      if (consultSourceConfig.staffId > 0) {
        consultSource.staffId = consultSourceConfig.staffId;
      }
      if (consultSourceConfig.vipLevel > -1) {
        consultSource.vipLevel = consultSourceConfig.vipLevel;
      }
      if (consultSourceConfig.groupId > 0) {
        consultSource.groupId = consultSourceConfig.groupId;
      }
      if (consultSourceConfig.robotId > 0) {
        consultSource.robotId = consultSourceConfig.robotId;
      }

      // robotFirst and isSendProductonRobot are copied unconditionally, so any config overrides
      // both.
      consultSource.robotFirst = consultSourceConfig.robotFirst;

      if (consultSourceConfig.questionTemplateId > 0) {
        // Names differ between the two types: questionTemplateId goes to faqGroupId and
        // shuntTemplateId goes to groupTmpId.
        consultSource.faqGroupId = consultSourceConfig.questionTemplateId;
      }

      // A null or empty template id is skipped.
      if (!TextUtils.isEmpty(consultSourceConfig.robotWelcomeTemplateId)) {
        consultSource.robotWelcomeMsgId = payload.config.robotWelcomeTemplateId;
      }

      consultSource.isSendProductonRobot = consultSourceConfig.isSendProductonRobot;

      ArrayList<QuickEntry> quickEntryList = consultSourceConfig.buildQiyuQuickEntries();

      // A null or empty list keeps ConsultSource's own quickEntryList.
      if (null != quickEntryList && quickEntryList.size() > 0) {
        consultSource.quickEntryList = quickEntryList;
      }
      if (consultSourceConfig.shuntTemplateId > 0) {
        consultSource.groupTmpId = consultSourceConfig.shuntTemplateId;
      }

      // Copies five staffInfo fields onto the VIP staff settings; infoDesc becomes prompt.
      if (consultSourceConfig.staffInfo != null) {
        consultSource.vipStaffid = consultSourceConfig.staffInfo.staffId;
        consultSource.vipStaffName = consultSourceConfig.staffInfo.nickName;
        consultSource.VIPStaffAvatarUrl = consultSourceConfig.staffInfo.iconURL;
        consultSource.vipStaffWelcomeMsg = consultSourceConfig.staffInfo.accessTip;
        consultSource.prompt = consultSourceConfig.staffInfo.infoDesc;
      }
    }

    // ConsultSource：Product压入
    QiyuPayloadProduct consultSourceProduct = payload.product;
    if (consultSourceProduct != null) {
      consultSource.productDetail = consultSourceProduct.buildQiyuProductDetail();
    }

    // The chat still opens when QiyuHelper.loggedIn is false. The payload is serialized with Gson
    // and logged as an APP_EXCEPTION event. If serialization throws, the exception goes to Sentry
    // and an empty string is logged instead.
    if (!QiyuHelper.loggedIn) {
      Gson gson = new Gson();
      String payloadString = "";
      try {
        payloadString = gson.toJson(payload);
      } catch (Exception e) {
        Sentry.captureException(e);
      }
      LogManager.getInstance().logEvent(AliyunLogConstants.APP_EXCEPTION,"qiyu_not_loggedin", payloadString);
    }
  }

  /**
   * Needs fragmentRoot, which onCreateView sets. Returns without effect when the fragment has no
   * activity.
   */
  public void hideKeyboard() {
    if (getActivity() == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager)((AppCompatActivity) getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(fragmentRoot.getWindowToken(), 0);
  }

  @Override
  public boolean s() {
    return true;
  }

  @Override
  public void g(Bundle savedInstanceState) {
    super.g(savedInstanceState);
  }

  @Override
  public boolean j() {
    // The chat fragment gets the first chance. BaseFragment.j() runs only when there is no chat
    // fragment or its onBackPressed returns false.
    if (serviceFragment != null) {
      boolean didBack = serviceFragment.onBackPressed();
      if (didBack) {
        return true;
      }
    }

    return super.j();
  }

  @Override
  public FragmentAnimator k() {
    return new DefaultHorizontalAnimator();
  }

  @Override
  public void o() {
    // Uses the toolbar found in onCreateView, with dark status-bar text.
    setupImmersionBarLight(toolbar);
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_dejavu_consult, container, false);
    fragmentRoot = rootView.findViewById(R.id.consult_fragment_root);

    rootView.findViewById(R.id.appbar_holder);

    toolbar = rootView.findViewById(R.id.my_toolbar);
    toolbar.setVisibility(View.VISIBLE);

    toolbarBackBtnLayout = rootView.findViewById(R.id.toolbar_back_btn_layout);
    toolbarTitle = rootView.findViewById(R.id.toolbar_title);
    // The title set in onCreate is shown, which is null when the fragment had no arguments.
    toolbarTitle.setText(title);

    final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

    serviceFragment = new ServiceMessageFragment();

    toolbarBackBtnLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // Same order as j(): the chat fragment first; otherwise hide the keyboard and pass the
          // press to the activity.
          if (!serviceFragment.onBackPressed()) {
            hideKeyboard();

            if (appCompatActivity != null) {
              appCompatActivity.onBackPressed();
            }
          }

        }
      }
    );

    serviceFragment.setArguments(title, consultSource, null);

    FragmentTransaction transaction = getActivity().getSupportFragmentManager().a();
    transaction.r(R.id.consult_fragment_root, serviceFragment);
    // Exceptions from transaction.j() are printed and swallowed, and the root view is returned
    // either way.
    try {
      transaction.j();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return rootView;
  }

  /**
   * Set in onCreateView and read by j(), the toolbar listener and onDestroy. It stays null until a
   * view is created.
   */
  ServiceMessageFragment serviceFragment;

  @Override
  public void onDestroy() {
    // Skipped when no view was ever created or the fragment has no activity. Any failure is
    // printed and ignored before super.onDestroy runs.
    if (serviceFragment != null && getActivity() != null) {
      FragmentTransaction transaction = getActivity().getSupportFragmentManager().a();
      try {
        transaction.q(serviceFragment).j();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    super.onDestroy();
  }

  /**
   * sticky = true, so EventBus can deliver a MessageEvent posted before this subscriber was
   * active. The event is passed to EventBus q(...) before the keyboard is hidden.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onMessageEvent(MessageEvent event) {
    String action = event.action;
    // Only qiyu_message_url_clicked is acted on, and other actions are ignored.
    switch (action) {
      case "qiyu_message_url_clicked":
        EventBus.getDefault().q(event);
        hideKeyboard();
        break;
      default:
        break;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with the s(this) call in onStop, so the two calls bracket the time the fragment is
    // started.
    EventBus.getDefault().p(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().s(this);
  }
}
