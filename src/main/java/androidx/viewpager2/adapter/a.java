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
 * Fragment-backed RecyclerView adapter. Item ids equal positions (see getItemId(int)), and fragments is
 * looked up by those long ids.
 */
public abstract class a extends RecyclerView.Adapter<FragmentViewHolder> implements StatefulAdapter {
    LongSparseArray<Fragment> fragments;
    Lifecycle lifecycle;
    FragmentManager fragmentManager;
    private FragmentMaxLifecycleEnforcer fragmentMaxLifecycleEnforcer;

    /**
     * Each holder's id must have a fragment in fragments. Any state combination the branches do not expect
     * throws IllegalStateException.
     */
    void placeFragmentInViewHolder(final FragmentViewHolder holder) {
        final Fragment fragment = this.fragments.get(holder.getItemId());
        if (fragment != null) {
            FrameLayout container = holder.getContainer();
            View view = fragment.getView();
            // isAdded() false while a view already exists is treated as impossible.
            if (!fragment.isAdded() && view != null) {
                throw new IllegalStateException("Design assumption violated.");
            } else if (fragment.isAdded() && view == null) {
                // isAdded() is true but there is no view yet, so the view is attached once it is
                // created.
                scheduleViewAttach(fragment, container);
            } else if (!fragment.isAdded() || view.getParent() == null) {
                if (fragment.isAdded()) {
                    addViewToContainer(view, container);
                } else if (!shouldDelayFragmentTransactions()) {
                    scheduleViewAttach(fragment, container);
                    this.fragmentManager.beginTransaction().add(fragment, "f" + holder.getItemId()).setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
                    // Recomputes which fragment is resumed now that one was added.
                    this.fragmentMaxLifecycleEnforcer.updateFragmentMaxLifecycle(false);
                } else if (!this.fragmentManager.isDestroyed()) {
                    // Retry once the state is no longer saved and the container is still attached.
                    this.lifecycle.addObserver(new LifecycleEventObserver() {
                        @Override
                        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                            if (!a.this.shouldDelayFragmentTransactions()) {
                                source.getLifecycle().removeObserver(this);
                                if (ViewCompat.isAttachedToWindow(holder.getContainer())) {
                                    a.this.placeFragmentInViewHolder(holder);
                                }
                            }
                        }
                    });
                }
            } else if (view.getParent() != container) {
                addViewToContainer(view, container);
            }
        } else {
            throw new IllegalStateException("Design assumption violated.");
        }
    }

    /**
     * One-shot callback: it unregisters itself as soon as the matching fragment's view is created,
     * and it ignores other fragments.
     */
    private void scheduleViewAttach(final Fragment fragment, final FrameLayout container) {
        this.fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment createdFragment, View view, Bundle bundle) {
                if (createdFragment == fragment) {
                    manager.unregisterFragmentLifecycleCallbacks(this);
                    a.this.addViewToContainer(view, container);
                }
            }
        }, false);
    }

    /**
     * The container must hold at most one child, and more than one throws. The view leaves any old
     * parent before addView, since a view that still has a parent cannot be added to another.
     */
    void addViewToContainer(View view, FrameLayout frameLayout) {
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

    boolean shouldDelayFragmentTransactions() {
        return this.fragmentManager.isStateSaved();
    }

    class FragmentMaxLifecycleEnforcer {
        a adapter;
        private androidx.viewpager2.widget.ViewPager2 viewPager;
        private long primaryItemId;

        // Resumes the fragment of the current page and caps all other added fragments at STARTED.
        void updateFragmentMaxLifecycle(boolean dataSetChanged) {
            if (adapter.shouldDelayFragmentTransactions()) {
                return;
            }
            if (this.viewPager.getScrollState() == 0) {
                int currentItem;
                // Skips the pass when fragments is empty, there are no items, or the current item
                // is past the last position.
                if ((adapter.fragments.isEmpty() || adapter.getItemCount() == 0) || (currentItem = this.viewPager.getCurrentItem()) >= adapter.getItemCount()) {
                    return;
                }
                long itemId = adapter.getItemId(currentItem);
                // dataSetChanged forces a pass even when the current id is unchanged.
                if (itemId != this.primaryItemId || dataSetChanged) {
                    Fragment selected = adapter.fragments.get(itemId);
                    // If the selected fragment is absent or isAdded() is false, primaryItemId keeps
                    // its old value, so a later call retries.
                    if (selected != null && selected.isAdded()) {
                        this.primaryItemId = itemId;
                        FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
                        Fragment primaryFragment = null;
                        // All other fragments with isAdded() true are capped at STARTED. The current one
                        // is raised to RESUMED after the loop.
                        for (int i = 0; i < adapter.fragments.size(); i++) {
                            long id = adapter.fragments.keyAt(i);
                            Fragment fragment = adapter.fragments.valueAt(i);
                            if (fragment.isAdded()) {
                                if (id != this.primaryItemId) {
                                    transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
                                } else {
                                    primaryFragment = fragment;
                                }
                                fragment.setMenuVisibility(id == this.primaryItemId);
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
