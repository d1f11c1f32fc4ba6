/*
 * Shows Subscriber objects in a single-layout list. changeData replaces the data and invalidates
 * the list. getView inflates or reuses an item_subscriber row and fills it with the subscriber's
 * full name and the text from printWithoutName.
 */
package mk.ichatme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mk.ichatme.R;
import mk.ichatme.models.Subscriber;

public class SubscribersAdapter extends BaseAdapter {

    /**
     * Only the two labels are looked up and filled; the image fields stay null.
     */
    private static class ViewHolder {
        TextView lblUnread;
        TextView lblUsername;
        ImageView imgAvatar;
        ImageView imgAvatarGender;
    }

    private Context context;
    private LayoutInflater inflater;

    public SubscribersAdapter(Context context) {
        super();
        this.context = context;
        people = new ArrayList<Subscriber>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private List<Subscriber> people;

    /**
     * A null argument empties the current list in place, which may be a list an earlier caller
     * passed in. A non-null list is kept by reference.
     */
    public void changeData(List<Subscriber> people) {
        if (people == null) {
            this.people.clear();
        } else {
            this.people = people;
        }
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return people.size();
    }

    @Override
    public Subscriber getItem(int position) {
        return people.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Subscriber pm = people.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_subscriber, null);
            ViewHolder holder = new ViewHolder();
            holder.lblUsername = (TextView) convertView.findViewById(R.id.lblNickname);
            holder.lblUnread = (TextView) convertView.findViewById(R.id.lblUnread);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.lblUsername.setText(pm.fullName);
        // The second label shows the subscriber's details without the name, which is already in
        // the first label.
        holder.lblUnread.setText(pm.printWithoutName());

        return convertView;
    }

}
