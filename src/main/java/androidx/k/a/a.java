package androidx.k.a;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Subclasses must supply b() and a(View, Object). The ViewGroup overloads forward to the
 * deprecated View overloads, so overriding either form works.
 */
public abstract class a {
    private DataSetObserver b_3;
    private final DataSetObservable a = new DataSetObservable();

    public abstract int b();

    @Deprecated
    public void a(View view) {
    }

    @Deprecated
    public Object a(View view, int i) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    @Deprecated
    public void a(View view, int i, Object obj) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    @Deprecated
    public void b(View view) {
    }

    @Deprecated
    public void b(View view, int i, Object obj) {
    }

    /**
     * If neither overload is overridden, this ends in UnsupportedOperationException.
     */
    public Object a(ViewGroup viewGroup, int i) {
        return a((View) viewGroup, i);
    }

    public void a(ViewGroup viewGroup) {
        a((View) viewGroup);
    }

    public void a(ViewGroup viewGroup, int i, Object obj) {
        a((View) viewGroup, i, obj);
    }

    public void b(ViewGroup viewGroup) {
        b((View) viewGroup);
    }

    public void b(ViewGroup viewGroup, int i, Object obj) {
        b((View) viewGroup, i, obj);
    }

    /**
     * Returns -1 for every item unless overridden.
     */
    public int a(Object obj) {
        return -1;
    }

    public CharSequence c(int i) {
        return null;
    }

    public float d(int i) {
        return 1.0f;
    }

    public Parcelable a() {
        return null;
    }

    public void a(Parcelable parcelable, ClassLoader classLoader) {
    }

    public void a(DataSetObserver dataSetObserver) {
        this.a.registerObserver(dataSetObserver);
    }

    public void b(DataSetObserver dataSetObserver) {
        this.a.unregisterObserver(dataSetObserver);
    }

    /**
     * Keeps only one such observer, and a new one replaces the old. The write is done under this
     * adapter's lock.
     */
    void c(DataSetObserver dataSetObserver) {
        synchronized (this) {
            this.b_3 = dataSetObserver;
        }
    }

    public abstract boolean a(View view, Object obj);
}
