/*
 * Shows a developer panel listing the app version, device ID, user ID and push object ID, each
 * copied to the clipboard on long press, plus the local dev server status. Tapping that status
 * asks a DevPanelActivity host to open its local config panel. applyLocalConfig takes a config and
 * either turns the local server off and finishes the activity, or passes it to connectLocalConfig.
 * connectLocalConfig needs Wi-Fi, shows the progress bar and starts a local update. Its
 * ResourceLoadCallback later reports failure with a retry dialog, or posts a sticky force-update
 * event and finishes the activity.
 */
package app.fragment;

import app.util.AuthManager;
import app.util.DeviceUtils;
import app.util.NamedBundle;
import app.util.ResourceUtils;
import app.util.RexxarLocalConfigManager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.DevPanelActivity;
import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.mivotra.dejavu.model.RexxarLocalConfigStatus;
import com.mivotra.dejavu.util.NetworkUtil;
import com.mivotra.dejavu.util.NotificationManager;

import com.talderex.rexxar.DebugLogger;

import org.greenrobot.eventbus.EventBus;

public class DevPanelFragment extends ExitConfirmFragment {
    FrameLayout appVersionLayout;
    TextView appVersion;
    LinearLayout deviceIdLayout;
    TextView deviceId;
    LinearLayout userIdLayout;
    TextView userId;
    LinearLayout pushDeviceIdLayout;
    TextView pushDeviceId;
    TextView localDevServer;
    Toolbar toolbar;
    FrameLayout toolbarBackBtnLayout;
    ImageView toolbarBackBtn;
    TextView toolbarTitle;
    /**
     * Package-visible so HideProgressTask and ShowConnectFailureTask can hide it when a load ends;
     * only connectLocalConfig makes it visible.
     */
    ProgressBar progressBar;


    /**
     * Puts the text on the system clipboard as plain text under a fixed label and confirms with a
     * short toast; needs an attached activity to reach the clipboard service.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(getActivity(), R.string.text_copy_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * The argument bundle is empty; the panel reads nothing from it.
     */
    public static DevPanelFragment newInstance() {
        DevPanelFragment fragment = new DevPanelFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dev_panel, container, false);
        appVersionLayout = (FrameLayout) view.findViewById(R.id.app_version_layout);
        appVersion = (TextView) view.findViewById(R.id.app_version);
        deviceIdLayout = (LinearLayout) view.findViewById(R.id.device_id_layout);
        deviceId = (TextView) view.findViewById(R.id.device_id);
        userIdLayout = (LinearLayout) view.findViewById(R.id.user_id_layout);
        userId = (TextView) view.findViewById(R.id.user_id);
        pushDeviceIdLayout = (LinearLayout) view.findViewById(R.id.push_device_id_layout);
        pushDeviceId = (TextView) view.findViewById(R.id.push_device_id);
        localDevServer = (TextView) view.findViewById(R.id.local_dev_server);
        toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        toolbarBackBtnLayout = (FrameLayout) view.findViewById(R.id.toolbar_back_btn_layout);
        toolbarBackBtn = (ImageView) view.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        return view;
    }

    /**
     * Fills the rows and wires the listeners once the activity exists; the host must be an
     * AppCompatActivity for the toolbar cast to succeed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appVersion.setText("3.3.0");
        deviceId.setText(DeviceUtils.getDeviceId());
        userId.setText(AuthManager.getInstance().getUserId());
        pushDeviceId.setText(NotificationManager.getInstance().getPushObjectId());

        toolbar.setVisibility(View.VISIBLE);
        toolbarTitle.setText(R.string.dev_panel_title);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // With no stored local config the status shows the CLOSE message, the same text
        // applyLocalConfig sets when the server is turned off.
        RexxarLocalConfig localConfig = RexxarLocalConfigManager.getInstance().getLocalConfig();
        if (localConfig != null) {
            localDevServer.setText(localConfig.status.getMessage());
        } else {
            localDevServer.setText(RexxarLocalConfigStatus.CLOSE.getMessage());
        }

        // Each long-click listener copies its row's current text and returns false, so the long
        // press is not reported as consumed.
        appVersionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(appVersion.getText().toString());
                return false;
            }
        });

        userIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(userId.getText().toString());
                return false;
            }
        });

        deviceIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(deviceId.getText().toString());
                return false;
            }
        });

        userIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(userId.getText().toString());
                return false;
            }
        });

        pushDeviceIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(pushDeviceId.getText().toString());
                return false;
            }
        });

        // Only a DevPanelActivity host can open the local config panel; with any other host, or
        // once detached, the tap does nothing.
        localDevServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof DevPanelActivity) {
                    ((DevPanelActivity) getActivity()).openRexxarLocalPanel();
                }
            }
        });

        // Finishes the whole activity, not just this fragment.
        toolbarBackBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Matches on status codes, not status objects. For CLOSE it disables and clears the local
     * server in DebugLogger, forces a route reload, shows the closed message and finishes the
     * activity; any other status goes to connectLocalConfig. localConfig and its status must be
     * non-null.
     */
    public void applyLocalConfig(RexxarLocalConfig localConfig) {
        if (localConfig.status.getCode() == RexxarLocalConfigStatus.CLOSE.getCode()) {
            DebugLogger.setLocalServerEnabled(false);
            DebugLogger.setLocalServer(null);
            postForceUpdateEvent();
            localDevServer.setText(localConfig.status.getMessage());
            getActivity().finish();
        } else {
            connectLocalConfig(localConfig);
        }
    }

    // Asks for the routes to be reloaded at once
    void postForceUpdateEvent() {
        // Posted sticky, so a subscriber that registers after this call still receives the latest
        // FORCE_UPDATE_ROUTES bundle, carrying updateMode set to force.
        Bundle params = new Bundle();
        params.putString("updateMode", "force");
        EventBus.getDefault().postSticky(new NamedBundle("FORCE_UPDATE_ROUTES", params));
    }

    /**
     * Without Wi-Fi nothing starts. A dialog offers dismiss or retry, and retry calls this method
     * again with the same config, so the Wi-Fi check repeats until it passes or the user
     * dismisses.
     */
    public void connectLocalConfig(final RexxarLocalConfig localConfig) {
        if (!NetworkUtil.isWifiConnected(getActivity())) {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_title))
                    .setMessage(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_wifi_required_message))
                    .setNegativeButton(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_action_dismiss), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_action_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            connectLocalConfig(localConfig);
                        }
                    })
                    .create().show();
        } else {
            // This progress bar is hidden by HideProgressTask on success or by
            // ShowConnectFailureTask on failure, both reached through the callback below.
            localDevServer.setText(localConfig.status.getMessage());
            progressBar.setVisibility(View.VISIBLE);
            // The callback keeps both this fragment and the config, so a retry from the failure
            // dialog can reuse the same ip and port.
            RexxarLocalConfigManager.getInstance().startLocalUpdate(localConfig.ip, localConfig.port, new ResourceLoadCallback(this, localConfig));
        }
    }
}
