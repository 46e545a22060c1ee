/*
 * Edits a local configuration made of an IP address, a port and one of three status modes (open,
 * close, open once) for a developer panel. onCreate loads the stored config, and onCreateView
 * fills the widgets from it and makes editedConfig a copy. onActivityCreated then wires listeners,
 * so each checkbox toggle or text edit runs refreshConfigAndButtons. That method rebuilds
 * editedConfig from the widgets and compares it with savedConfig to decide whether Save or Refresh
 * is the active toolbar action. The widgets are filled before the listeners exist, so loading
 * saved values triggers no refresh; the last call in onActivityCreated does the first one.
 */
package app.fragment;

import app.util.ResourceUtils;
import app.util.RexxarLocalConfigManager;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mivotra.dejavu.AppResourceIds;
import com.mivotra.dejavu.activity.DevPanelActivity;
import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.mivotra.dejavu.model.RexxarLocalConfigStatus;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.NetworkUtil;

/**
 * Extends ExitConfirmFragment; its pop() is what leaves this screen, both after a successful save
 * and from the toolbar back button.
 */
public class DevRexxarConfigFragment extends ExitConfirmFragment {

    FrameLayout closeLayout;
    CheckBox closeCheckBox;
    FrameLayout openLayout;
    CheckBox openCheckBox;
    FrameLayout openOnceLayout;
    CheckBox openOnceCheckBox;
    EditText ipInput;
    EditText portInput;
    LinearLayout ipLayout;
    LinearLayout portLayout;
    Toolbar toolbar;
    ImageView toolbarBackBtn;
    FrameLayout toolbarBackBtnLayout;
    TextView toolbarTitle;
    TextView toolbarRefreshBtn;
    TextView toolbarSaveBtn;
    /**
     * Baseline for change detection, loaded in onCreate; when nothing is stored, onCreateView
     * replaces it with a closed default that has an empty ip and port, so after onCreateView it is
     * never null.
     */
    RexxarLocalConfig savedConfig;
    /**
     * Working copy that mirrors the widgets; it is created by copy() in onCreateView and
     * overwritten field by field on every refreshConfigAndButtons call, while savedConfig stays
     * untouched.
     */
    RexxarLocalConfig editedConfig;

    /**
     * Checks run in the order IP, port, mode and stop at the first failure with a long toast, so
     * only one error is shown per tap. IP and port are read straight from the inputs, while the
     * mode comes from editedConfig, where null means no checkbox is ticked.
     */
    private boolean validateInput() {
        if (!NetworkUtil.isValidIpAddress(ipInput.getText().toString())) {
            Toast.makeText(getActivity(), AppResourceIds.string.dev_rexxar_local_config_invalid_ip, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!NetworkUtil.isValidPort(portInput.getText().toString())) {
            Toast.makeText(getActivity(), AppResourceIds.string.dev_rexxar_local_config_invalid_port, Toast.LENGTH_LONG).show();
            return false;
        }

        if (editedConfig.status == null) {
            Toast.makeText(getActivity(), AppResourceIds.string.dev_rexxar_local_config_invalid_mode, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Hands editedConfig to the host activity and closes the screen; when the host is not a
     * DevPanelActivity neither step runs and the screen stays open.
     */
    private void saveAndClose() {
        if (getActivity() instanceof DevPanelActivity) {
            ((DevPanelActivity) getActivity()).updateRexxarConfig(editedConfig);
            pop();
        }
    }

    /**
     * Persists editedConfig through the manager singleton; only the Save path calls this, and it
     * does so before saveAndClose.
     */
    private void pushConfig() {
        RexxarLocalConfigManager.getInstance().saveLocalConfig(editedConfig);
    }

    private void refreshConfigAndButtons() {
        editedConfig.ip = ipInput.getText().toString();
        editedConfig.port = portInput.getText().toString();
        if (openCheckBox.isChecked()) {
            editedConfig.status = RexxarLocalConfigStatus.OPEN;
        } else if (closeCheckBox.isChecked()){
            editedConfig.status = RexxarLocalConfigStatus.CLOSE;
        } else if (openOnceCheckBox.isChecked()) {
            editedConfig.status = RexxarLocalConfigStatus.OPEN_ONCE;
        } else {
            editedConfig.status = null;
        }

        // Unchanged config: Save becomes a greyed no-op and Refresh validates, then hands the
        // config over without calling pushConfig.
        if (savedConfig != null && savedConfig.isEqual(editedConfig)) {
            LogUtils.log("DebugIPRexxar", "config no changes");
            toolbarSaveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nothing
                }
            });
            toolbarRefreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DevRexxarConfigFragment.this.validateInput()) {
                        DevRexxarConfigFragment.this.saveAndClose();
                    }
                }
            });
            toolbarSaveBtn.setTextColor(ResourceUtils.getColor(AppResourceIds.color.bg_dev_panel_btn_inactive));
            toolbarRefreshBtn.setTextColor(ResourceUtils.getColor(AppResourceIds.color.bg_dev_panel_btn_active));
        } else {
            // Changed config: Save validates, persists through pushConfig and then hands off,
            // while Refresh becomes a greyed no-op.
            LogUtils.log("DebugIPRexxar", "config changed");
            toolbarSaveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DevRexxarConfigFragment.this.validateInput()) {
                        DevRexxarConfigFragment.this.pushConfig();
                        DevRexxarConfigFragment.this.saveAndClose();
                    }
                }
            });
            toolbarRefreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nothing
                }
            });
            toolbarSaveBtn.setTextColor(ResourceUtils.getColor(AppResourceIds.color.bg_dev_panel_btn_active));
            toolbarRefreshBtn.setTextColor(ResourceUtils.getColor(AppResourceIds.color.bg_dev_panel_btn_inactive));
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tapping the row toggles its checkbox, which fires the checked-change listener below;
        // open and open once repeat the same pattern.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCheckBox.setChecked(!closeCheckBox.isChecked());
            }
        });

        closeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking one mode unticks the other two, so the three boxes act like a radio
                // group that can also be left empty. Unticking a ticked box runs that box's
                // listener, which refreshes while this box is already checked; this listener then
                // refreshes last, so the result is consistent.
                if (isChecked) {
                    openCheckBox.setChecked(false);
                    openOnceCheckBox.setChecked(false);
                }
                DevRexxarConfigFragment.this.refreshConfigAndButtons();
            }
        });

        openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCheckBox.setChecked(!openCheckBox.isChecked());
            }
        });

        openCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    closeCheckBox.setChecked(false);
                    openOnceCheckBox.setChecked(false);
                }
                DevRexxarConfigFragment.this.refreshConfigAndButtons();
            }
        });

        openOnceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnceCheckBox.setChecked(!openOnceCheckBox.isChecked());
            }
        });

        openOnceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    closeCheckBox.setChecked(false);
                    openCheckBox.setChecked(false);
                }
                DevRexxarConfigFragment.this.refreshConfigAndButtons();
            }
        });

        // Shows the fragment's own toolbar, titles it and installs it as the activity's action
        // bar; the back button pops without saving.
        toolbar.setVisibility(View.VISIBLE);
        toolbarTitle.setText(AppResourceIds.string.dev_rexxar_local_config);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbarBackBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevRexxarConfigFragment.this.pop();
            }
        });

        // Highlights the focused field's frame and resets the other one; losing focus only resets
        // this field's own frame.
        ipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ipLayout.setBackgroundResource(AppResourceIds.drawable.bg_rexxar_local_edit_text_selected);
                    portLayout.setBackgroundResource(AppResourceIds.drawable.bg_rexxar_local_edit_text_unselected);
                } else {
                    ipLayout.setBackgroundResource(AppResourceIds.drawable.bg_rexxar_local_edit_text_unselected);
                }
            }
        });

        // Every text change re-evaluates the config, so the toolbar state follows each keystroke.
        ipInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                DevRexxarConfigFragment.this.refreshConfigAndButtons();
            }
        });

        portInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    portLayout.setBackgroundResource(AppResourceIds.drawable.bg_rexxar_local_edit_text_selected);
                    ipLayout.setBackgroundResource(AppResourceIds.drawable.bg_rexxar_local_edit_text_unselected);
                } else {
                    portLayout.setBackgroundResource(AppResourceIds.drawable.bg_rexxar_local_edit_text_unselected);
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
                DevRexxarConfigFragment.this.refreshConfigAndButtons();
            }
        });

        // Both toolbar buttons are shown, and this first refresh binds their listeners and
        // colours, since nothing has called refreshConfigAndButtons before this point.
        toolbarSaveBtn.setVisibility(View.VISIBLE);
        toolbarRefreshBtn.setVisibility(View.VISIBLE);
        refreshConfigAndButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreateView needs it; it may be null when no config is stored.
        savedConfig = RexxarLocalConfigManager.getInstance().getLocalConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResourceIds.layout.fragment_rexxar_local_confg, container, false);

        closeLayout = view.findViewById(AppResourceIds.id.close_layout);
        closeCheckBox = view.findViewById(AppResourceIds.id.close);
        openLayout = view.findViewById(AppResourceIds.id.open_layout);
        openCheckBox = view.findViewById(AppResourceIds.id.open);
        openOnceLayout = view.findViewById(AppResourceIds.id.open_once_layout);
        openOnceCheckBox = view.findViewById(AppResourceIds.id.open_once);
        ipLayout = view.findViewById(AppResourceIds.id.ip_layout);
        portLayout = view.findViewById(AppResourceIds.id.port_layout);
        ipInput = view.findViewById(AppResourceIds.id.ip_input);
        portInput = view.findViewById(AppResourceIds.id.port_input);
        toolbar = view.findViewById(AppResourceIds.id.my_toolbar);
        toolbarBackBtnLayout = view.findViewById(AppResourceIds.id.toolbar_back_btn_layout);
        toolbarBackBtn = view.findViewById(AppResourceIds.id.toolbar_back_btn);
        toolbarTitle = view.findViewById(AppResourceIds.id.toolbar_title);
        toolbarRefreshBtn = view.findViewById(AppResourceIds.id.toolbar_refresh_btn);
        toolbarSaveBtn = view.findViewById(AppResourceIds.id.toolbar_save_btn);

        // The default is a closed config with an empty address and port, so the close box gets
        // ticked and both fields stay empty.
        if (savedConfig == null) {
            savedConfig = new RexxarLocalConfig();
            savedConfig.status = RexxarLocalConfigStatus.CLOSE;
            savedConfig.ip = "";
            savedConfig.port = "";
        }

        // Empty values are not written, which leaves the fields as the layout defines them.
        if (!TextUtils.isEmpty(savedConfig.ip)) {
            ipInput.setText(savedConfig.ip);
        }

        if (!TextUtils.isEmpty(savedConfig.port)) {
            portInput.setText(savedConfig.port);
        }

        // Statuses are matched by getCode(); any other code leaves every box unticked. No
        // listeners are attached yet, so these setChecked calls do not run
        // refreshConfigAndButtons.
        if (savedConfig.status.getCode() == RexxarLocalConfigStatus.OPEN.getCode()) {
            openCheckBox.setChecked(true);
        } else if (savedConfig.status.getCode() == RexxarLocalConfigStatus.CLOSE.getCode()){
            closeCheckBox.setChecked(true);
        } else if (savedConfig.status.getCode() == RexxarLocalConfigStatus.OPEN_ONCE.getCode()){
            openOnceCheckBox.setChecked(true);
        }

        // Copied after the widgets are filled, so editing starts from the saved values; the first
        // refresh finds no change as long as the widgets reproduce them.
        editedConfig = savedConfig.copy();
        return view;
    }

}
