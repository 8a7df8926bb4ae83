package androidx.viewpager2.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.LongSparseArray;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fragment-backed RecyclerView adapter. Item ids equal positions (see getItemId(int)), and c is looked up
 * by those long ids.
 */
public abstract class a extends RecyclerView.Adapter<FragmentViewHolder> implements StatefulAdapter {
    LongSparseArray<Fragment> c;
    Lifecycle a_4;
    FragmentManager b_4;
    private a_2 d;

    /**
     * Each holder's id must have a fragment in c. Any state combination the branches do not expect
     * throws IllegalStateException.
     */
    void a(final FragmentViewHolder holder) {
        final Fragment fragment = this.c.get(holder.getItemId());
        if (fragment != null) {
            FrameLayout container = holder.getContainer();
            View view = fragment.getView();
            // isAdded() false while a view already exists is treated as impossible.
            if (!fragment.isAdded() && view != null) {
                throw new IllegalStateException("Design assumption violated.");
            } else if (fragment.isAdded() && view == null) {
                // isAdded() is true but there is no view yet, so the view is attached once it is
                // created.
                a(fragment, container);
            } else if (!fragment.isAdded() || view.getParent() == null) {
                if (fragment.isAdded()) {
                    a(view, container);
                } else if (!e()) {
                    a(fragment, container);
                    this.b_4.beginTransaction().add(fragment, "f" + holder.getItemId()).setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
                    // Recomputes which fragment is resumed now that one was added.
                    this.d.a(false);
                } else if (!this.b_4.isDestroyed()) {
                    // Retry once the state is no longer saved and the container is still attached.
                    this.a_4.addObserver(new LifecycleEventObserver() {
                        @Override
                        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                            if (!a.this.e()) {
                                source.getLifecycle().removeObserver(this);
                                if (ViewCompat.isAttachedToWindow(holder.getContainer())) {
                                    a.this.a(holder);
                                }
                            }
                        }
                    });
                }
            } else if (view.getParent() != container) {
                a(view, container);
            }
        } else {
            throw new IllegalStateException("Design assumption violated.");
        }
    }

    /**
     * One-shot callback: it unregisters itself as soon as the matching fragment's view is created,
     * and it ignores other fragments.
     */
    private void a(final Fragment fragment, final FrameLayout container) {
        this.b_4.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment createdFragment, View view, Bundle bundle) {
                if (createdFragment == fragment) {
                    manager.unregisterFragmentLifecycleCallbacks(this);
                    a.this.a(view, container);
                }
            }
        }, false);
    }

    /**
     * The container must hold at most one child, and more than one throws. The view leaves any old
     * parent before addView, since a view that still has a parent cannot be added to another.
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    boolean e() {
        return this.b_4.isStateSaved();
    }

    class a_2 {
        a a;
        private androidx.viewpager2.widget.ViewPager2 b_3;
        private long c;

        // Resumes the fragment of the current page and caps all other added fragments at STARTED.
        void a(boolean dataSetChanged) {
            if (a.e()) {
                return;
            }
            if (this.b_3.getScrollState() == 0) {
                int currentItem;
                // Skips the pass when c has no fragments, there are no items, or the current item
                // is past the last position.
                if ((a.c.isEmpty() || a.getItemCount() == 0) || (currentItem = this.b_3.getCurrentItem()) >= a.getItemCount()) {
                    return;
                }
                long itemId = a.getItemId(currentItem);
                // dataSetChanged forces a pass even when the current id is unchanged.
                if (itemId != this.c || dataSetChanged) {
                    Fragment selected = a.c.get(itemId);
                    // If the selected fragment is absent or isAdded() is false, c keeps its old value,
                    // so a later call retries.
                    if (selected != null && selected.isAdded()) {
                        this.c = itemId;
                        FragmentTransaction transaction = a.b_4.beginTransaction();
                        Fragment primaryFragment = null;
                        // All other fragments with isAdded() true are capped at STARTED. The current one
                        // is raised to RESUMED after the loop.
                        for (int i = 0; i < a.c.size(); i++) {
                            long id = a.c.keyAt(i);
                            Fragment fragment = a.c.valueAt(i);
                            if (fragment.isAdded()) {
                                if (id != this.c) {
                                    transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
                                } else {
                                    primaryFragment = fragment;
                                }
                                fragment.setMenuVisibility(id == this.c);
                            }
                        }
                        if (primaryFragment != null) {
                            transaction.setMaxLifecycle(primaryFragment, Lifecycle.State.RESUMED);
                        }
                        // Commits only when isEmpty() is false.
                        if (!transaction.isEmpty()) {
                            transaction.commitNow();
                        }
                    }
                }
            }
        }
    }
}
