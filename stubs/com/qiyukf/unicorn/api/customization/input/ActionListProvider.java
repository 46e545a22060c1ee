/*
 * Stand-in for the Qiyu customer-service SDK (not served here): supplies the entries of the
 * chat's action panel.
 */
package com.qiyukf.unicorn.api.customization.input;

import com.qiyukf.unicorn.api.customization.action.BaseAction;

import java.util.List;

public interface ActionListProvider {
    List<BaseAction> getActionList();
}
