// Stand-in for Fragmentation's SupportActivity (me.yokeyword:fragmentationx, not served here): an
// activity whose FragmentManager holds a page stack. Back goes to the top page first; otherwise it
// pops, and on the first page it finishes the activity.
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class SupportActivity extends AppCompatActivity {
    private TransactionDelegate transactionDelegate;

    TransactionDelegate getTransactionDelegate() {
        if (transactionDelegate == null) {
            transactionDelegate = new TransactionDelegate();
        }
        return transactionDelegate;
    }

    /**
     * A transaction on the activity's stack: it starts above the current top page.
     */
    public ExtraTransaction extraTransaction() {
        return new ExtraTransaction(this, null);
    }

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return SupportHelper.findFragment(getSupportFragmentManager(), fragmentClass);
    }

    /**
     * Pops the top page; the first page stays.
     */
    public void pop() {
        getTransactionDelegate().pop(getSupportFragmentManager());
    }

    /**
     * Queued behind the transactions in progress, and dropped while a pop is animating.
     */
    @Override
    public void onBackPressed() {
        getTransactionDelegate().back(getSupportFragmentManager(), new Runnable() {
            @Override
            public void run() {
                ISupportFragment top = SupportHelper.getTopFragment(getSupportFragmentManager());
                if (top != null && top.onBackPressedSupport()) {
                    return;
                }
                onBackPressedSupport();
            }
        });
    }

    /**
     * Back that no page used: pop, or finish on the first page.
     */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
