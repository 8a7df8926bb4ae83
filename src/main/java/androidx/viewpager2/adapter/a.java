package androidx.viewpager2.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.c.d;
import androidx.core.h.u;
import androidx.fragment.app.j;
import androidx.fragment.app.p;
import androidx.lifecycle.e;
import androidx.lifecycle.f;
import androidx.lifecycle.h;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fragment-backed RecyclerView adapter. Item ids equal positions (see b(int)), and c is looked up
 * by those long ids.
 */
public abstract class a extends RecyclerView.a<b> implements c {
    d<androidx.fragment.app.d> c;
    e a_4;
    j b_4;
    private a_2 d;

    /**
     * Each holder's id must have a fragment in c. Any state combination the branches do not expect
     * throws IllegalStateException.
     */
    void a(final b holder) {
        final androidx.fragment.app.d fragment = this.c.a(holder.g());
        if (fragment != null) {
            FrameLayout container = holder.B();
            View view = fragment.C();
            // z() false while a view already exists is treated as impossible.
            if (!fragment.z() && view != null) {
                throw new IllegalStateException("Design assumption violated.");
            } else if (fragment.z() && view == null) {
                // z() is true but there is no view yet, so the view is attached once it is
                // created.
                a(fragment, container);
            } else if (!fragment.z() || view.getParent() == null) {
                if (fragment.z()) {
                    a(view, container);
                } else if (!e()) {
                    a(fragment, container);
                    this.b_4.a().a(fragment, "f" + holder.g()).a(fragment, e.b.STARTED).d();
                    // Recomputes which fragment is resumed now that one was added.
                    this.d.a(false);
                } else if (!this.b_4.d()) {
                    // Retry once the state is no longer saved and the container is still attached.
                    this.a_4.a(new f() {
                        @Override
                        public void a(h source, e.a event) {
                            if (!a.this.e()) {
                                source.b().b(this);
                                if (u.B(holder.B())) {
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
    private void a(final androidx.fragment.app.d fragment, final FrameLayout container) {
        this.b_4.a(new j.a() {
            @Override
            public void a(j manager, androidx.fragment.app.d createdFragment, View view, Bundle bundle) {
                if (createdFragment == fragment) {
                    manager.a(this);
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
    public long b(int position) {
        return position;
    }

    boolean e() {
        return this.b_4.f();
    }

    class a_2 {
        a a;
        private androidx.viewpager2.a.f b_3;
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
                if ((a.c.c() || a.a() == 0) || (currentItem = this.b_3.getCurrentItem()) >= a.a()) {
                    return;
                }
                long itemId = a.b(currentItem);
                // dataSetChanged forces a pass even when the current id is unchanged.
                if (itemId != this.c || dataSetChanged) {
                    androidx.fragment.app.d selected = a.c.a(itemId);
                    // If the selected fragment is absent or z() is false, c keeps its old value,
                    // so a later call retries.
                    if (selected != null && selected.z()) {
                        this.c = itemId;
                        p transaction = a.b_4.a();
                        androidx.fragment.app.d primaryFragment = null;
                        // All other fragments with z() true are capped at STARTED. The current one
                        // is raised to RESUMED after the loop.
                        for (int i = 0; i < a.c.b(); i++) {
                            long id = a.c.b(i);
                            androidx.fragment.app.d fragment = a.c.c(i);
                            if (fragment.z()) {
                                if (id != this.c) {
                                    transaction.a(fragment, e.b.STARTED);
                                } else {
                                    primaryFragment = fragment;
                                }
                                fragment.b(id == this.c);
                            }
                        }
                        if (primaryFragment != null) {
                            transaction.a(primaryFragment, e.b.RESUMED);
                        }
                        // Commits only when i() is false.
                        if (!transaction.i()) {
                            transaction.d();
                        }
                    }
                }
            }
        }
    }
}
