/*
 * Holds one static list of RouteItem rows behind a single shared ArrayAdapter and fills that list
 * from two sources. setRegistedData fills it from a JSON array of registered routes, and
 * getAdapter replaces the contents with time entries from RouteCtrl.getEverydayArray. Whichever of
 * the two ran last decides what the adapter shows and what isFavorited searches. The adapter is
 * built when the class initializes and reads ST_ResManager.context then, so that context must
 * already be set.
 */
package jp.co.quabelix.pina;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.quabelix.pina.RouteCtrl.RouteItem;
import jp.co.quabelix.pina.RouteCtrl.TimeData;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationCtrl {
    /**
     * Backing list of listAdapter. Changing it and then calling notifyDataSetChanged is how the
     * displayed rows change.
     */
    private static ArrayList<RouteItem> list = new ArrayList<RouteItem>();

    /**
     * The adapter wraps this same list object, so the code clears and refills the list rather than
     * assigning a new one.
     */
    private static ArrayAdapter<RouteItem> listAdapter = new StationAdapter();

    public static class StationAdapter extends ArrayAdapter<RouteItem> {
        public StationAdapter() {
            super(ST_ResManager.context, R.id.text, list);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StationAdapterHolder holder;
            // A new row is inflated and its holder attached. img and star are hidden only here, so
            // recycled rows keep them hidden.
            if (convertView == null) {
                convertView = View.inflate(ST_ResManager.context, R.layout.list_cell_favorite, null);
                holder = new StationAdapterHolder(convertView);
                convertView.setTag(holder);
                holder.img.setVisibility(View.GONE);
                holder.star.setVisibility(View.GONE);
            } else {
                holder = (StationAdapterHolder)convertView.getTag();
            }
            RouteItem item = getItem(position);
            holder.text.setText(item.name);
            // Both branches set visibility, because a recycled row may still carry the state of
            // the item it showed before.
            if (item.info == null || item.info.length() == 0)
                holder.info.setVisibility(View.GONE);
            else {
                holder.info.setVisibility(View.VISIBLE);
                holder.info.setText(item.info);
            }
            return convertView;
        }
    }

    private static class StationAdapterHolder {
        private ImageView img, star;
        private TextView text, info;
        private StationAdapterHolder(View v) {
            img = (ImageView)v.findViewById(R.id.img);
            star = (ImageView)v.findViewById(R.id.star);
            text = (TextView)v.findViewById(R.id.text);
            info = (TextView)v.findViewById(R.id.info);
        }
    }

    /**
     * Expects an array such as [{"id":"10","company_id":"2","name":"A"}]; each element becomes
     * RouteItem(company_id, id, name).
     */
    public static void setRegistedData(String json) {
        try {
            // Clearing first means a null input leaves the list empty. A parse error at the third
            // element keeps the two rows already added. Every exit path calls
            // notifyDataSetChanged.
            list.clear();
            if (json == null) {
                ST_Log.w("REGISTED RESULT IS NULL");
                listAdapter.notifyDataSetChanged();
                return;
            }
            JSONArray array = new JSONArray(json);
            int count = array.length();
            for(int i = 0; i < count; i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.getString("id");
                String company_id = obj.getString("company_id");
                String name = obj.getString("name");
                RouteItem item = new RouteItem(company_id, id, name);
                list.add(item);
                ST_Log.i("SET REGISTED >> " + name + "(" + id + ")");
            }
            listAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * br_id must be non-null, because equals is called on it. Matching uses only item.id, and null
     * entries are skipped.
     */
    public static boolean isFavorited(String br_id){
        for(RouteItem item : list){
            if(item != null && br_id.equals(item.id)){
                return true;
            }
        }
        return false;
    }



    public static ArrayAdapter<RouteItem> getAdapter() {
        // The contents are replaced on every call, so any registered routes loaded earlier are
        // discarded.
        list.clear();
        if (list.size() == 0) {
            for (TimeData td: RouteCtrl.getEverydayArray()) {
                // Each time row uses "-1" for both company and route ids, and its label is hour
                // and mins joined by a colon as string forms, with no padding added here.
                RouteItem item = new RouteItem("-1", "-1", td.hour + ":" +td.mins);
                list.add(item);
            }
        }
        return listAdapter;
    }
}
