/*
 * Lets the user edit a local configuration made of an IP, a port and one of three modes (open,
 * close, open once). It starts from the config IPRexxarManager returns, or from a closed config
 * with empty fields when that is null. savedConfig holds the stored value, and editConfig is the
 * working copy that updateButtons rewrites from the widgets on every checkbox or text change.
 * Comparing the two decides which toolbar button is live: while nothing has changed, refresh
 * re-applies the config; once edited, save stores it and then applies it. onCreateView must run
 * before onActivityCreated, because editConfig is created there and the listeners write into it.
 */
package com.mivotra.dejavu.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.DevPanelActivity;
import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.mivotra.dejavu.model.RexxarLocalConfigStatus;
import com.mivotra.dejavu.util.IPRexxarManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.NetworkUtil;
import com.mivotra.dejavu.util.Res;

public class RexxarLocalConfigFragment extends BaseFragment {
    /**
     * Stored config read in onCreate; it may be null until onCreateView replaces it with a
     * default.
     */
    RexxarLocalConfig savedConfig;
    /**
     * Mirrors the current widget state and is compared against savedConfig to decide which button
     * is active.
     */
    RexxarLocalConfig editConfig;

    FrameLayout closeLayout;
    CheckBox closeCheck;

    FrameLayout openLayout;
    CheckBox openCheck;

    FrameLayout openOnceLayout;
    CheckBox openOnceCheck;

    LinearLayout ipLayout;
    LinearLayout portLayout;

    EditText ipInput;
    EditText portInput;

    Toolbar toolbar;
    FrameLayout backLayout;
    TextView titleView;
    TextView refreshButton;
    TextView saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result is handled later in onCreateView, not here.
        savedConfig = IPRexxarManager.getInstance().getLocalConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rexxar_local_confg, container, false);
        closeLayout = (FrameLayout) view.findViewById(R.id.close_layout);
        closeCheck = (CheckBox) view.findViewById(R.id.close);
        openLayout = (FrameLayout) view.findViewById(R.id.open_layout);
        openCheck = (CheckBox) view.findViewById(R.id.open);
        openOnceLayout = (FrameLayout) view.findViewById(R.id.open_once_layout);
        openOnceCheck = (CheckBox) view.findViewById(R.id.open_once);
        ipLayout = (LinearLayout) view.findViewById(R.id.ip_layout);
        portLayout = (LinearLayout) view.findViewById(R.id.port_layout);
        ipInput = (EditText) view.findViewById(R.id.ip_input);
        portInput = (EditText) view.findViewById(R.id.port_input);
        toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        backLayout = (FrameLayout) view.findViewById(R.id.toolbar_back_btn_layout);
        ImageView backImage = (ImageView) view.findViewById(R.id.toolbar_back_btn);
        titleView = (TextView) view.findViewById(R.id.toolbar_title);
        refreshButton = (TextView) view.findViewById(R.id.toolbar_refresh_btn);
        saveButton = (TextView) view.findViewById(R.id.toolbar_save_btn);

        // With no stored config, the default is CLOSE with empty IP and port, so the status checks
        // below have an object to read.
        if (savedConfig == null) {
            savedConfig = new RexxarLocalConfig();
            savedConfig.status = RexxarLocalConfigStatus.CLOSE;
            savedConfig.ip = "";
            savedConfig.port = "";
        }

        // Empty values are skipped so the inputs keep their layout defaults.
        if (!TextUtils.isEmpty(savedConfig.ip)) {
            ipInput.setText(savedConfig.ip);
        }

        if (!TextUtils.isEmpty(savedConfig.port)) {
            portInput.setText(savedConfig.port);
        }

        // Statuses are matched by code rather than by identity. An unmatched code leaves all three
        // boxes unchecked, which updateButtons turns into a null status. No checkbox listener is
        // attached yet, so these setChecked calls do not fire the exclusion logic or
        // updateButtons.
        if (savedConfig.status.getCode() == RexxarLocalConfigStatus.OPEN.getCode()) {
            openCheck.setChecked(true);
        } else if (savedConfig.status.getCode() == RexxarLocalConfigStatus.CLOSE.getCode()) {
            closeCheck.setChecked(true);
        } else if (savedConfig.status.getCode() == RexxarLocalConfigStatus.OPEN_ONCE.getCode()) {
            openOnceCheck.setChecked(true);
        }

        // editConfig starts from savedConfig's values. Edits go only to editConfig until
        // saveConfig persists it.
        editConfig = savedConfig.copy();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tapping the whole row toggles its checkbox, and the checkbox listener does the rest.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCheck.setChecked(!closeCheck.isChecked());
            }
        });
        // Checking one box unchecks the other two, so the three act like radio buttons. Unchecking
        // a box leaves none checked, and the status then becomes null. Each nested
        // setChecked(false) fires that box's own listener, so one tap can run updateButtons
        // several times; the last run sees the final state.
        closeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    openCheck.setChecked(false);
                    openOnceCheck.setChecked(false);
                }

                updateButtons();
            }
        });

        openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCheck.setChecked(!openCheck.isChecked());
            }
        });
        openCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    closeCheck.setChecked(false);
                    openOnceCheck.setChecked(false);
                }

                updateButtons();
            }
        });

        openOnceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnceCheck.setChecked(!openOnceCheck.isChecked());
            }
        });
        openOnceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    closeCheck.setChecked(false);
                    openCheck.setChecked(false);
                }

                updateButtons();
            }
        });

        // The cast requires the host to be an AppCompatActivity and would throw ClassCastException
        // otherwise.
        toolbar.setVisibility(View.VISIBLE);
        titleView.setText(R.string.dev_rexxar_local_config);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
        // The focused field's container gets the selected background and the other gets the
        // unselected one. Losing focus only resets its own container.
        ipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ipLayout.setBackgroundResource(R.drawable.bg_rexxar_local_edit_text_selected);
                    portLayout.setBackgroundResource(R.drawable.bg_rexxar_local_edit_text_unselected);
                } else {
                    ipLayout.setBackgroundResource(R.drawable.bg_rexxar_local_edit_text_unselected);
                }
            }
        });
        // Every edit re-syncs editConfig and the button state; the other two callbacks are
        // intentionally empty.
        ipInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });
        portInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    portLayout.setBackgroundResource(R.drawable.bg_rexxar_local_edit_text_selected);
                    ipLayout.setBackgroundResource(R.drawable.bg_rexxar_local_edit_text_unselected);
                } else {
                    portLayout.setBackgroundResource(R.drawable.bg_rexxar_local_edit_text_unselected);
                }
            }
        });
        portInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });

        saveButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);

        // This first call wires the save and refresh listeners and colours from the starting
        // state, before any user input.
        updateButtons();
    }

    /**
     * Defers entirely to BaseFragment.
     */
    @Override
    public boolean handleBackPress() {
        return super.handleBackPress();
    }

    /**
     * Copies the widgets into editConfig, with status priority open, then close, then open once.
     * If editConfig equals savedConfig, save is inert and refresh validates and applies. Otherwise
     * save validates, stores and applies, and refresh is inert. Listeners are replaced on every
     * call, so only the latest state's handlers are live.
     */
    private void updateButtons() {
        editConfig.ip = ipInput.getText().toString();
        editConfig.port = portInput.getText().toString();
        if (openCheck.isChecked()) {
            editConfig.status = RexxarLocalConfigStatus.OPEN;
        } else if (closeCheck.isChecked()) {
            editConfig.status = RexxarLocalConfigStatus.CLOSE;
        } else if (openOnceCheck.isChecked()) {
            editConfig.status = RexxarLocalConfigStatus.OPEN_ONCE;
        } else {
            // Null means no mode is chosen; isInputValid rejects it.
            editConfig.status = null;
        }

        if (savedConfig != null && savedConfig.isEqual(editConfig)) {
            LogUtils.log("DebugIPRexxar", "config no changes");

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isInputValid()) {
                        applyConfig();
                    }
                }
            });

            saveButton.setTextColor(Res.getColor(R.color.bg_dev_panel_btn_inactive));
            refreshButton.setTextColor(Res.getColor(R.color.bg_dev_panel_btn_active));
        } else {
            LogUtils.log("DebugIPRexxar", "config changed");

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isInputValid()) {
                        saveConfig();
                        applyConfig();
                    }
                }
            });

            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            saveButton.setTextColor(Res.getColor(R.color.bg_dev_panel_btn_active));
            refreshButton.setTextColor(Res.getColor(R.color.bg_dev_panel_btn_inactive));
        }
    }

    /**
     * Checks run in the order IP, port, mode. The first failure shows its toast and returns false,
     * so the user sees one message at a time.
     */
    private boolean isInputValid() {
        if (!NetworkUtil.isValidIpAddress(ipInput.getText().toString())) {
            Toast.makeText(getActivity(), R.string.dev_rexxar_local_config_invalid_ip, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!NetworkUtil.isValidPort(portInput.getText().toString())) {
            Toast.makeText(getActivity(), R.string.dev_rexxar_local_config_invalid_port, Toast.LENGTH_LONG).show();
            return false;
        }

        if (editConfig.status == null) {
            Toast.makeText(getActivity(),R.string.dev_rexxar_local_config_invalid_mode, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Applies and closes only when hosted by DevPanelActivity; in any other host the click has no
     * visible effect.
     */
    private void applyConfig() {
        if (getActivity() instanceof DevPanelActivity) {
            ((DevPanelActivity) getActivity()).applyRexxarLocalConfig(editConfig);
            dismissWithAnimation();
        }
    }

    /**
     * Runs before applyConfig on save, so the stored config matches what is applied.
     */
    private void saveConfig() {
        IPRexxarManager.getInstance().saveLocalConfig(editConfig);
    }
}
