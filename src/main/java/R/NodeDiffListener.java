/*
 * Callback interface whose two methods receive either a Lottie value callback or key paths with a
 * depth and a child list.
 */
package R;

import java.util.List;

public interface NodeDiffListener {
    void deliver(Object object, com.airbnb.lottie.value.LottieValueCallback renderContext);

    void diffChildren(com.airbnb.lottie.model.KeyPath self, int depth, List oldChildren, com.airbnb.lottie.model.KeyPath newNode);
}
