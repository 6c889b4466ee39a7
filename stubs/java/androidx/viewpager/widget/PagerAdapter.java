// Stand-in for AndroidX ViewPager (androidx.viewpager.widget.PagerAdapter) written for this project; not the real library.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

/** Supplies the pages of a {@link ViewPager}. */
public abstract class PagerAdapter {
    public abstract int getCount();

    /** Creates the page for position, adds its view to container, and returns the page object. */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    /** Removes the page object made by instantiateItem from container. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    /** Whether view belongs to the page object returned by instantiateItem. */
    public abstract boolean isViewFromObject(View view, Object object);
}
