/*
 * Callback that receives a ForwardPayload through its single method.
 */
package com.mivotra.dejavu.util;

import com.mivotra.dejavu.model.ForwardPayload;

public interface PageConfigCallback {
    void onForwardPayload(ForwardPayload config);
}
