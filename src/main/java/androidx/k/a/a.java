/*
 * Defines an abstract pager adapter whose page work is done by overridable callbacks that a host
 * invokes. Each ViewGroup callback casts its container to View and calls the matching deprecated
 * View method. Of those View methods, only instantiateItem and destroyItem throw by default, so a
 * subclass must override one form of each. Observers are kept in a shared DataSetObservable.
 */
package androidx.k.a;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Subclasses must supply getCount() and isViewFromObject(View, Object). The ViewGroup overloads forward to the
 * deprecated View overloads, so overriding either form works.
 */
public abstract class a {
    /**
     * Written only through setViewPagerObserver, under the adapter's monitor.
     */
    private DataSetObserver viewPagerObserver;
    /**
     * Holds every observer passed to registerDataSetObserver until it is passed to
     * unregisterDataSetObserver.
     */
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    @Deprecated
    public void startUpdate(View view) {
    }

    @Deprecated
    public Object instantiateItem(View view, int i) {
        // Reached through the ViewGroup overload when neither form is overridden, so the exception
        // surfaces on the first page request.
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    @Deprecated
    public void destroyItem(View view, int i, Object obj) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    @Deprecated
    public void finishUpdate(View view) {
    }

    @Deprecated
    public void setPrimaryItem(View view, int i, Object obj) {
    }

    public Object instantiateItem(ViewGroup viewGroup, int i) {
        return instantiateItem((View) viewGroup, i);
    }

    public void startUpdate(ViewGroup viewGroup) {
        startUpdate((View) viewGroup);
    }

    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        destroyItem((View) viewGroup, i, obj);
    }

    public void finishUpdate(ViewGroup viewGroup) {
        finishUpdate((View) viewGroup);
    }

    public void setPrimaryItem(ViewGroup viewGroup, int i, Object obj) {
        setPrimaryItem((View) viewGroup, i, obj);
    }

    public int getItemPosition(Object obj) {
        // Returns -1 for every object unless a subclass overrides it.
        return -1;
    }

    public CharSequence getPageTitle(int i) {
        return null;
    }

    public float getPageWidth(int i) {
        // Each page takes a width fraction of 1.0 by default.
        return 1.0f;
    }

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
    }

    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        this.observable.registerObserver(dataSetObserver);
    }

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        this.observable.unregisterObserver(dataSetObserver);
    }

    void setViewPagerObserver(DataSetObserver dataSetObserver) {
        // Locks on the adapter instance, so the assignment is serialized with other code
        // synchronized on it.
        synchronized (this) {
            this.viewPagerObserver = dataSetObserver;
        }
    }

    public abstract boolean isViewFromObject(View view, Object obj);
}
