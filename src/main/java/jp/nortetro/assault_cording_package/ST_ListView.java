package jp.nortetro.assault_cording_package;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ST_ListView extends ListView {
    private int layoutId = R.layout.st_list_item_img_and_text;

    public ST_ListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * textId is the id of the text view in the row layout that shows each value.
     */
    public void setData(ArrayList<Object> values, int textId) {
        setAdapter(new CustomAdapter(getContext(), textId, values));
    }

    /**
     * The layout is stored before setData so that rows inflated by the new adapter use it.
     */
    public void setDataAndLayout(ArrayList<Object> values, int textId, int layout) {
        layoutId = layout;
        setData(values, textId);
    }

    /**
     * Inflates layoutId for each new row, reuses a recycled row, and shows the item at position
     * in its text view.
     */
    private class CustomAdapter extends ArrayAdapter<Object> {
        private final int textId;

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<Object> objects) {
            super(context, textViewResourceId, objects);
            textId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup viewGroup = (ViewGroup) convertView;

            if (viewGroup == null) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the root layout params from the item layout
                // are not applied.
                viewGroup = (ViewGroup) inflater.inflate(layoutId, null);
            }
            ((TextView) viewGroup.findViewById(textId)).setText(String.valueOf(getItem(position)));

            return viewGroup;
        }
    }

}
