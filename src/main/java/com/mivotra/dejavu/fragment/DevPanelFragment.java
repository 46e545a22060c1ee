/*
 * Developer panel screen that shows the app version and the device, user and push identifiers,
 * lets each of them be copied by a long press, and drives the connection to a local development
 * server. onCreateView binds the views and onActivityCreated then fills them and wires the
 * listeners, so the view fields are null until onCreateView has run. handleLocalConfig either
 * closes the local server path with a forced route reload or calls connectLocalServer.
 * connectLocalServer requires Wi-Fi, shows the progress bar and hands a LocalConfigCallback to
 * IPRexxarManager. That callback and its runnables read progressBar and call back into
 * connectLocalServer and sendForceUpdateEvent.
 */
package com.mivotra.dejavu.fragment;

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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talderex.rexxar.Rexxar;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.DevPanelActivity;
import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.mivotra.dejavu.model.RexxarLocalConfigStatus;
import com.mivotra.dejavu.util.AuthManager;
import com.mivotra.dejavu.util.BusEvent;
import com.mivotra.dejavu.util.DeviceUtils;
import com.mivotra.dejavu.util.IPRexxarManager;
import com.mivotra.dejavu.util.NetworkUtil;
import com.mivotra.dejavu.util.NotificationManager;
import com.mivotra.dejavu.util.Res;

import org.greenrobot.eventbus.EventBus;

public class DevPanelFragment extends BaseFragment {
    FrameLayout appVersionLayout;

    TextView appVersionText;

    LinearLayout deviceIdLayout;

    TextView deviceIdText;

    LinearLayout userIdLayout;

    TextView userIdText;

    LinearLayout pushDeviceIdLayout;

    TextView pushDeviceIdText;

    TextView localDevServerText;

    Toolbar toolbar;

    FrameLayout toolbarBackButtonLayout;

    TextView toolbarTitle;

    ProgressBar progressBar;

    /**
     * Puts the text on the system clipboard as plain text and shows a confirmation toast. It
     * dereferences getActivity() without a check, so it relies on the fragment being attached, as
     * it is while the long-press listeners can fire.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), R.string.text_copy_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    // Asks listeners to reload the routes in force mode.
    final void sendForceUpdateEvent() {
        // The method is package-private and final so that LocalConfigCallback can trigger the same
        // forced reload after a successful local load.
        Bundle bundle = new Bundle();
        bundle.putString("updateMode", "force");
        EventBus.getDefault().n(new BusEvent.MessageEvent("FORCE_UPDATE_ROUTES", bundle));
    }

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads the
     * arguments.
     */
    public static DevPanelFragment newInstance() {
        DevPanelFragment fragment = new DevPanelFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Compares status codes rather than enum identity, and expects a non-null config and status. A
     * code equal to CLOSE's makes two Rexxar calls with false and null, forces a route reload,
     * shows the status message and finishes the host activity. Any other status goes to
     * connectLocalServer.
     */
    public void handleLocalConfig(RexxarLocalConfig config) {
        if (config.status.getCode() == RexxarLocalConfigStatus.CLOSE.getCode()) {
            Rexxar.y(false);
            Rexxar.h(null);
            sendForceUpdateEvent();
            localDevServerText.setText(config.status.getMessage());
            // getActivity() is used unchecked here, so this path assumes the fragment is still
            // attached.
            getActivity().finish();
        } else {
            connectLocalServer(config);
        }
    }

    public void connectLocalServer(final RexxarLocalConfig config) {
        // Without Wi-Fi no request is made. The dialog offers dismiss or retry, and retry
        // re-enters this method with the same config, so Wi-Fi is checked again on every attempt.
        if (!NetworkUtil.isWifiConnected(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .q(Res.getString(R.string.dev_rexxar_local_request_failure_title))
                    .h(Res.getString(R.string.dev_rexxar_local_request_failure_wifi_required_message))
                    .j(Res.getString(R.string.dev_rexxar_local_request_failure_action_dismiss), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .n(Res.getString(R.string.dev_rexxar_local_request_failure_action_retry), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            connectLocalServer(config);
                        }
                    })
                    .a()
                    .show();
            return;
        }
        // The message and the progress bar are shown before the asynchronous load.
        // LocalConfigCallback hides the bar on success through HideProgressRunnable, or on failure
        // through ErrorDialogRunnable, and both are posted to the main thread.
        localDevServerText.setText(config.status.getMessage());
        progressBar.setVisibility(View.VISIBLE);
        IPRexxarManager manager = IPRexxarManager.getInstance();
        // The callback keeps this fragment and the config, so the failure dialog's retry can
        // reconnect with the same ip and port.
        manager.loadFromLocalServer(config.ip, config.port, new LocalConfigCallback(this, config));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The version shown is a fixed literal here, not a value read at runtime.
        appVersionText.setText("2.40.0");
        deviceIdText.setText(DeviceUtils.getDeviceId());
        userIdText.setText(AuthManager.getInstance().getUserId());
        pushDeviceIdText.setText(NotificationManager.getInstance().getPushDeviceId());


        toolbar.setVisibility(View.VISIBLE);
        toolbarTitle.setText(R.string.dev_panel_title);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        // Without a stored local config the label shows the CLOSE message, which is the same text
        // handleLocalConfig displays when it closes the server path.
        RexxarLocalConfig config = IPRexxarManager.getInstance().getLocalConfig();
        if (config != null) {
            localDevServerText.setText(config.status.getMessage());
        } else {
            localDevServerText.setText(RexxarLocalConfigStatus.CLOSE.getMessage());
        }
        // Each long-press listener copies the text currently shown in its paired TextView.
        // Returning false reports the long click as not consumed.
        appVersionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(appVersionText.getText().toString());
                return false;
            }
        });
        userIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(userIdText.getText().toString());
                return false;
            }
        });
        deviceIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(deviceIdText.getText().toString());
                return false;
            }
        });
        userIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(userIdText.getText().toString());
                return false;
            }
        });
        pushDeviceIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(pushDeviceIdText.getText().toString());
                return false;
            }
        });
        // A tap opens the configuration screen only when the host is a DevPanelActivity, the same
        // check ConfigClickListener makes.
        localDevServerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof DevPanelActivity) {
                    ((DevPanelActivity) getActivity()).showLocalServerConfig();
                }
            }
        });
        // Finishes the host activity if the fragment is still attached.
        toolbarBackButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the layout without attaching it, because the fragment manager adds the returned
        // view to the container. Every field that onActivityCreated and the callback classes use
        // later must be bound here.
        View v = inflater.inflate(R.layout.fragment_dev_panel, container, false);
        appVersionLayout = (FrameLayout) v.findViewById(R.id.app_version_layout);
        appVersionText = (TextView) v.findViewById(R.id.app_version);
        deviceIdLayout = (LinearLayout) v.findViewById(R.id.device_id_layout);
        deviceIdText = (TextView) v.findViewById(R.id.device_id);
        userIdLayout = (LinearLayout) v.findViewById(R.id.user_id_layout);
        userIdText = (TextView) v.findViewById(R.id.user_id);
        pushDeviceIdLayout = (LinearLayout) v.findViewById(R.id.push_device_id_layout);
        pushDeviceIdText = (TextView) v.findViewById(R.id.push_device_id);
        localDevServerText = (TextView) v.findViewById(R.id.local_dev_server);
        toolbar = (Toolbar) v.findViewById(R.id.my_toolbar);
        toolbarBackButtonLayout = (FrameLayout) v.findViewById(R.id.toolbar_back_btn_layout);
        ImageView toolbarBackButton = (ImageView) v.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) v.findViewById(R.id.toolbar_title);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        return v;
    }
}
