package R;

import java.util.List;

public interface NodeDiffListener {
    void deliver(Object object, Z.c_2 renderContext);

    /**
     * self and newNode are both e_2, and oldChildren is a raw List.
     */
    void diffChildren(e_2 self, int depth, List oldChildren, e_2 newNode);
}
