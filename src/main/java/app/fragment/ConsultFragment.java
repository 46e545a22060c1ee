/*
 * Hosts a customer-service chat screen: a toolbar with a title and back button sits above a
 * container that receives a library ServiceMessageFragment. onCreate reads a parcelled QiyuPayload
 * from the arguments and folds its source, config, staff info and product into one ConsultSource.
 * onCreateView hands that title and source to the embedded fragment, so it relies on onCreate
 * having run first. Both the system back press and the toolbar back button ask the embedded
 * fragment first and only leave this screen when it declines. Between onStart and onStop the
 * fragment listens on EventBus for a sticky link-click event and hides the keyboard when it
 * arrives.
 */
package app.fragment;

import com.mivotra.dejavu.qiyu.QiyuHelper;
import app.util.AnalyticsEvents;
import app.util.NamedBundle;
import com.mivotra.dejavu.util.LogManager;
import app.util.ResourceUtils;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.qiyu.QiyuPayload;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadConfig;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadProduct;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadSource;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadStaffInfo;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.QuickEntry;
import com.qiyukf.unicorn.ui.fragment.ServiceMessageFragment;

import io.sentry.Sentry;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class ConsultFragment extends ImmersiveFragment {

    private ViewGroup rootView;

    private Toolbar toolbar;
    private FrameLayout toolbarBackLayout;
    private TextView toolbarTitle;
    private FrameLayout toolbarTitleIconLayout;
    private View appbarHolder;

    /**
     * Created in onCreateView, consulted by both back paths and removed in onDestroy; it is null
     * until the view has been built, which is why onBackPressed checks it.
     */
    ServiceMessageFragment messageFragment;

    private String title;
    private QiyuPayload payload;
    private ConsultSource consultSource;

    /**
     * Stores the payload under the "payload" key that onCreate reads back; a null payload makes
     * onCreate build a default one titled with the page-title string resource.
     */
    public static ConsultFragment newInstance(QiyuPayload payload) {
        ConsultFragment fragment = new ConsultFragment();
        Bundle args = new Bundle();
        args.putParcelable("payload", payload);
        fragment.setArguments(args);
        return fragment;
    }

    public ConsultFragment() {

    }

    /**
     * Needs the window token of rootView, so it only works after onCreateView has run; it does
     * nothing when the fragment is detached from an activity.
     */
    public void hideKeyboard() {
        if (getActivity() == null) return;
        InputMethodManager inputManager = (InputMethodManager)((AppCompatActivity)getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.rootView.getWindowToken(), 0);
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (messageFragment != null) {
            handled = messageFragment.onBackPressed();
            if (handled) {
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the method stops here, so title and consultSource keep their null
        // defaults and onCreateView passes them on as they are.
        if (getArguments() == null) { return; }

        this.payload = getArguments().getParcelable("payload");
        if (this.payload == null) {
            this.payload = new QiyuPayload();
            this.payload.title = ResourceUtils.getString(R.string.qiyu_page_title);
        }
        this.title = this.payload.title;

        QiyuPayloadSource source = this.payload.source;
        if (source != null) {
            this.consultSource = new ConsultSource(source.url, source.title, source.custom);
        } else {
            // A missing source becomes empty strings rather than nulls in the ConsultSource.
            this.consultSource = new ConsultSource("", "", "");
        }

        QiyuPayloadConfig config = this.payload.config;
        // Config values are copied only when set, so unset ones keep the ConsultSource defaults.
        // Example: staffId 0 and groupId 12 assigns only groupId. robotFirst and
        // isSendProductonRobot are copied unconditionally.
        if (config != null) {
            if (config.staffId > 0) {
                this.consultSource.staffId = config.staffId;
            }

            // Unlike the ids, a level of 0 counts as set; only negative values are skipped.
            if (config.vipLevel > -1) {
                this.consultSource.vipLevel = config.vipLevel;
            }

            if (config.groupId > 0) {
                this.consultSource.groupId = config.groupId;
            }

            if (config.robotId > 0) {
                this.consultSource.robotId = config.robotId;
            }

            this.consultSource.robotFirst = config.robotFirst;

            if (config.questionTemplateId > 0) {
                // The payload's question template id is stored as the FAQ group id, and further
                // down the shunt template id becomes groupTmpId.
                this.consultSource.faqGroupId = config.questionTemplateId;
            }

            if (!TextUtils.isEmpty(this.payload.config.robotWelcomeTemplateId)) {
                this.consultSource.robotWelcomeMsgId = this.payload.config.robotWelcomeTemplateId;
            }

            this.consultSource.isSendProductonRobot = this.payload.config.isSendProductonRobot;

            ArrayList<QuickEntry> quickEntries = this.payload.config.buildQiyuQuickEntries();
            if (quickEntries != null && quickEntries.size() > 0) {
                this.consultSource.quickEntryList = quickEntries;
            }

            if (this.payload.config.shuntTemplateId > 0) {
                this.consultSource.groupTmpId = this.payload.config.shuntTemplateId;
            }

            QiyuPayloadStaffInfo staffInfo = this.payload.config.staffInfo;
            // All five VIP staff fields are assigned as given whenever staffInfo exists, with no
            // check on the individual values.
            if (staffInfo != null) {
                this.consultSource.vipStaffid = staffInfo.staffId;
                this.consultSource.vipStaffName = staffInfo.nickName;
                this.consultSource.VIPStaffAvatarUrl = staffInfo.iconURL;
                this.consultSource.vipStaffWelcomeMsg = staffInfo.accessTip;
                this.consultSource.prompt = staffInfo.infoDesc;
            }
        }

        QiyuPayloadProduct product = this.payload.product;
        if (product != null) {
            this.consultSource.productDetail = product.buildQiyuProductDetail();
        }

        // When the helper reports no login, the whole payload is serialised with Gson and logged
        // as an app exception event. If serialisation throws, the error goes to Sentry and the
        // event is still logged with an empty parameter string.
        if (!QiyuHelper.loggedIn) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String paramStr = "";
            try {
                paramStr = gson.toJson(this.payload);
            } catch (Exception ex) {
                Sentry.captureException(ex);
            }
            LogManager.getInstance().logEvent(AnalyticsEvents.appException, "qiyu_not_loggedin", paramStr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dejavu_consult, container, false);

        rootView = (ViewGroup)view.findViewById(R.id.consult_fragment_root);

        appbarHolder = view.findViewById(R.id.appbar_holder);

        toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        toolbarBackLayout = (FrameLayout) view.findViewById(R.id.toolbar_back_btn_layout);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitleIconLayout = (FrameLayout) view.findViewById(R.id.toolbar_title_icon_layout);

        toolbarTitle.setText(this.title);
        toolbarTitleIconLayout.setVisibility(View.GONE);

        // Captured once here, so the click listener later uses the activity that existed when the
        // view was created.
        final AppCompatActivity hostActivity = (AppCompatActivity) getActivity();

        messageFragment = new ServiceMessageFragment();

        toolbarBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors onBackPressed, but it also hides the keyboard and hands the press to the
                // host activity's onBackPressed instead of the fragment's own.
                if (!messageFragment.onBackPressed()) {
                    hideKeyboard();
                    if (hostActivity != null) {
                        hostActivity.onBackPressed();
                    }
                }
            }
        });

        // The third argument is passed as null; title and consultSource come from onCreate.
        messageFragment.setArguments(this.title, this.consultSource, null);

        // The chat fragment goes into the activity's fragment manager, replacing whatever occupies
        // consult_fragment_root. A failing commit, such as one after state was saved, is only
        // printed, and the view is still returned.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.consult_fragment_root, messageFragment);
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void initImmersionBar() {
        // Applies the transparent status bar with dark font to the toolbar through setupTitleBar.
        setupTitleBar(this.toolbar);
    }

    @Override
    public void onDestroy() {
        // Because the chat fragment was added through the activity's manager, it is removed
        // explicitly here. commitAllowingStateLoss is used because onDestroy can run after the
        // activity has saved its state.
        if(messageFragment != null && getActivity() != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            try {
                fragmentTransaction.remove(messageFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Sticky events are delivered on the main thread, including one posted while the fragment was
     * stopped, at the next register. Removing the event stops it being delivered again at the next
     * onStart. Other event names are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final NamedBundle event) {
        String name = event.name;
        switch (name) {
            case "qiyu_message_url_clicked":
                EventBus.getDefault().removeStickyEvent(event);
                hideKeyboard();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so events only arrive while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean immersionBarEnabled() {
        return true;
    }
}
