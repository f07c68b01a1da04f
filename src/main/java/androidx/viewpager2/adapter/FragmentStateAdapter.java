/*
 * Shows one fragment per adapter position inside each holder's FrameLayout, keeping the fragments
 * in c keyed by item id. Because getItemId returns the position, the id and the position are
 * equal. a(holder) looks at whether the fragment is added and where its view sits, then does one
 * of four things: attach the view now, wait for the view to be created, start the fragment through
 * b, or wait until a() turns false. After the fragment is started, the nested a_3 brings the
 * current pager item's fragment to RESUMED and holds every other added fragment at STARTED.
 */
package androidx.viewpager2.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.c.d_2;
import androidx.core.g.u;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.o;
import androidx.lifecycle.h;
import androidx.lifecycle.j;
import androidx.lifecycle.l;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.a.f_2;

/**
 * getItemId makes each holder's id its adapter position, so c, a_3 and the "f" tags all use
 * positions as keys.
 */
public abstract class FragmentStateAdapter extends RecyclerView.a_2<b_2> implements c_2 {
    /**
     * a(holder) needs an entry here for the holder's id, and a_3 walks every entry by index.
     */
    d_2<Fragment> c;
    i b;
    h a;
    private a_3 d;
    /**
     * Throws if c has no fragment for the holder's id, or if a fragment that is not added already
     * has a view. The remaining cases are tested in order, and the first that matches decides the
     * action.
     */
    void a(final b_2 holder) {
        Fragment fragment = c.a(holder.getItemId());
        if (fragment == null) {
            throw new IllegalStateException("Design assumption violated.");
        }
        FrameLayout container = holder.a();
        View view = fragment.getView();
        if (!fragment.isAdded() && view != null) {
            throw new IllegalStateException("Design assumption violated.");
        }
        // The fragment is added but has no view yet, so attaching waits for a callback that fires
        // when the view is created.
        if (fragment.isAdded() && view == null) {
            a(fragment, container);
            return;
        }
        // The view already has a parent. It is moved only when that parent is a different
        // container; if it is this container, nothing is left to do.
        if (fragment.isAdded() && view.getParent() != null) {
            if (view.getParent() != container) {
                a(view, container);
                return;
            }
            return;
        }
        if (fragment.isAdded()) {
            a(view, container);
            return;
        }
        // Before building the chain on b, the view callback is registered so that the view, once
        // created, goes into this container. d.a(false) then re-runs the primary-item pass, but
        // only if the current id differs from the one d last handled.
        if (!a()) {
            a(fragment, container);
            b.a().a(fragment, "f" + holder.getItemId()).a(fragment, h.b_2.STARTED).e();
            d.a(false);
            return;
        }
        // While a() is true, the code either stops, when b.f() is true, or waits on lifecycle a
        // and retries.
        if (b.f()) {
            return;
        }
        // retry once the state is no longer saved, if the holder is still attached
        this.a.a(new j() {
            @Override
            public void a(l source, h.a_2 event) {
                if (FragmentStateAdapter.this.a()) {
                    return;
                }
                // The observer removes itself before retrying, so each deferral retries at most
                // once.
                source.getLifecycle().b(this);
                if (u.H(holder.a())) {
                    FragmentStateAdapter.this.a(holder);
                }
            }
        });
    }

    // attaches the fragment's view to the container once that view has been created
    private void a(final Fragment fragment, final FrameLayout frameLayout) {
        // The callback removes itself on the first match, so other fragments' views are ignored
        // and this view is attached only once.
        b.a(new i.b_2() {
            @Override
            public void a(i fm, Fragment createdFragment, View view, Bundle bundle) {
                if (createdFragment == fragment) {
                    fm.a(this);
                    FragmentStateAdapter.this.a(view, frameLayout);
                }
            }
        }, false);
    }

    /**
     * Leaves the container with exactly one child, the given view. More than one existing child
     * throws. A view that has another parent is detached first, because addView throws for a view
     * that still has a parent.
     */
    void a(View view, FrameLayout frameLayout) {
        if (frameLayout.getChildCount() > 1) {
            throw new IllegalStateException("Design assumption violated.");
        }
        if (view.getParent() == frameLayout) {
            return;
        }
        if (frameLayout.getChildCount() > 0) {
            frameLayout.removeAllViews();
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        frameLayout.addView(view);
    }

    /**
     * While this returns true, a(holder) defers its work and a_3.a does nothing.
     */
    boolean a() {
        return b.h();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Field c holds the item id last made primary, which lets repeated calls skip work.
     */
    class a_3 {
        FragmentStateAdapter a;
        private f_2 b;
        private long c;

        /**
         * Returns early in these cases: a() is true, the pager's scroll state is not 0, a.c.c() is
         * true, the adapter has no items, or the current item is past the end.
         */
        void a(boolean primaryItemChange) {
            if (a.a()) {
                return;
            }
            if (b.getScrollState() != 0) {
                return;
            }
            if (!a.c.c() && a.getItemCount() != 0) {
                int currentItem = b.getCurrentItem();
                if (currentItem >= a.getItemCount()) {
                    return;
                }
                long itemId = a.getItemId(currentItem);
                // With primaryItemChange false, an unchanged current id does nothing; true forces
                // a full pass.
                if (itemId == c && !primaryItemChange) {
                    return;
                }
                Fragment currentFragment = a.c.a(itemId);
                // c is updated only when the current fragment exists and is added, so a later call
                // retries otherwise.
                if (currentFragment != null && currentFragment.isAdded()) {
                    c = itemId;
                    o transaction = a.b.a();
                    Fragment fragment = null;
                    // Every added fragment other than the current one is held at STARTED with its
                    // menu hidden. The current one shows its menu and is set to RESUMED after the
                    // loop. For example, with ids 0, 1 and 2 added and current item 1, ids 0 and 2
                    // stay STARTED and id 1 becomes RESUMED.
                    for (int i = 0; i < a.c.b(); i++) {
                        long key = a.c.b(i);
                        Fragment candidate = a.c.c(i);
                        if (candidate.isAdded()) {
                            if (key != c) {
                                transaction.a(candidate, h.b_2.STARTED);
                            } else {
                                fragment = candidate;
                            }
                            candidate.setMenuVisibility(key == c);
                        }
                    }
                    if (fragment != null) {
                        transaction.a(fragment, h.b_2.RESUMED);
                    }
                    if (!transaction.j()) {
                        transaction.e();
                    }
                }
            }
        }
    }
}
