/*
 * Relative layout that builds its children from a list of ST_MenuItemInterface items. Items are
 * added or removed, and commitItems marks the list ready. The next invalidate() then recreates the
 * children by calling each item's onCreateView with the item layout id. Until commitItems is
 * called again after a change, invalidate only redraws and logs a warning.
 */
package jp.nortetro.assault_cording_package;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ST_MenuView extends RelativeLayout {
    private boolean isOpen = false;
    private boolean isAnimating = false;
    private boolean commited = false;

    /**
     * Passed to each item's onCreateView, and stays -1 until setMenuItemLayout is called.
     */
    private int itemLayoutId = -1;
    private ArrayList<ST_MenuItemInterface> items = new ArrayList<ST_MenuItemInterface>();

    public ST_MenuView(Context context) {
        super(context);
    }

    public ST_MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ST_MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (!commited) {
            ST_Log.w("Not commited");
            return;
        }
        // Rebuilding happens only when the counts differ: 3 children and 4 items give a full
        // rebuild of 4 views, while swapping one item for another keeps the old children.
        if (getChildCount() != items.size()) {
            removeAllViews();
            // The view's current width is 0 before the first layout pass, so items created then
            // get zero width.
            int defaultWidth = getWidth();
            for (ST_MenuItemInterface item : items) {
                View view = item.onCreateView(itemLayoutId, this);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                // Only views without layout params get the defaults of the menu's width and
                // wrap-content height; params an item sets itself are kept.
                if (params == null) {
                    view.setLayoutParams(new RelativeLayout.LayoutParams(defaultWidth, LayoutParams.WRAP_CONTENT));
                }

                addView(view);
            }
        }
    }

    public void setMenuItemLayout(int resId) {
        itemLayoutId = resId;
    }

    public void addMenuItem(ST_MenuItemInterface item) {
        commited = false;
        items.add(item);
    }

    public void removeMenuItem(ST_MenuItemInterface item) {
        // Commit is cleared only when the item was actually in the list, so removing an absent
        // item leaves the state alone.
        commited &= !items.remove(item);
    }

    public ST_MenuItemInterface removeMenuItem(int index) {
        ST_MenuItemInterface output = items.remove(index);
        commited = output == null;
        return output;
    }

    public void clearMenuItem() {
        commited = !items.isEmpty();
        items.clear();
    }

    public boolean containsMenuItem(ST_MenuItemInterface item) {
        return items.contains(item);
    }

    public void commitItems() {
        commited = true;
    }

    public void close() {

    }

    public void show() {

    }
}
