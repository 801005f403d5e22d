/*
 * Fills a list of installed apps, one row each with label, icon and checkbox. A box is checked
 * when the package is absent from bypassList. User taps go to MainActivity.updateBypassList, and
 * the row is reused through a ViewHolder kept in the view's tag.
 */
package openvpn.vpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppAdapter extends BaseAdapter {

    private static final String TAG = "AppsAdapter";
    private ArrayList<PackageObject> appsList;
    private ArrayList<String> bypassList;
    private LayoutInflater inflater;
    private Context mContext;

    public class ViewHolder {
        TextView appName;
        ImageView appIcon;
        CheckBox appCheckbox;
    }

    public AppAdapter(ArrayList<PackageObject> appsList, ArrayList<String> bypassList, Context mContext) {
        this.appsList = appsList;
        this.bypassList = bypassList;
        this.mContext = mContext;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return appsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the PackageObject at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered. Otherwise the cached holder
        // saves repeating the findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.list_item_app, null);
            viewHolder.appName = rowView.findViewById(R.id.app_name);
            viewHolder.appIcon = rowView.findViewById(R.id.app_icon);
            viewHolder.appCheckbox = rowView.findViewById(R.id.app_check);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        final PackageObject app = appsList.get(position);
        viewHolder.appName.setText(app.appname);
        viewHolder.appIcon.setImageDrawable(app.icon);
        if (bypassList.contains(app.pname)) {
            viewHolder.appCheckbox.setChecked(false);
        } else {
            viewHolder.appCheckbox.setChecked(true);
        }

        // The listener is replaced on every bind so that a recycled row acts on its current app.
        // The isPressed check ignores the setChecked calls above, which fire before the new
        // listener is attached.
        viewHolder.appCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    boolean didChange = MainActivity.getInstance().updateBypassList(app.pname, isChecked);
                    // If MainActivity reports no change, the box is forced back to checked.
                    if (!didChange) viewHolder.appCheckbox.setChecked(true);
                }
            }
        });

        return rowView;
    }
}
