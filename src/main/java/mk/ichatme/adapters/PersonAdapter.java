/*
 * Backs a list that shows every event row first, then every person row, using two row layouts and
 * opening a chat or a subscription screen on click. changeData sets the people and then rebuilds
 * events from each person's attached event. Every position-based method uses the same split:
 * positions below events.size() are events, and later ones are shifted down by events.size() into
 * people. Rows are recycled through a ViewHolder kept in each view's tag, and avatars are
 * requested from ImageLoader with a URL built from the base_url resource.
 */
package mk.ichatme.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mk.ichatme.ChatActivity;
import mk.ichatme.R;
import mk.ichatme.SubscribeActivity;
import mk.ichatme.models.Event;
import mk.ichatme.models.PersonModel;
import mk.ichatme.utls.ImageLoader;

public class PersonAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * View type 1 marks event rows and 0 marks person rows, which is why getViewTypeCount returns
     * 2.
     */
    public static final int EVENT_TYPE = 1;
    /**
     * Caches child views looked up once per inflated row. Event rows fill only the two labels, so
     * their image and segment fields stay null. ListView hands back a recycled view only to a row
     * of the same view type, so an event holder never reaches getPersonView.
     */
    private static class ViewHolder {
        TextView lblUnread;
        TextView lblUsername;
        View segHigh;
        View segMedium;
        ImageView imgAvatar;
        ImageView imgAvatarGender;

    }

    private Context context;
    private LayoutInflater inflater;
    private final ImageLoader imageLoader;

    public PersonAdapter(Context context) {
        super();
        this.context = context;
        // The same person icon resource is passed for both drawable arguments.
        imageLoader = new ImageLoader(context, R.drawable.ic_action_person_bigger, R.drawable.ic_action_person_bigger);
        people = new ArrayList<PersonModel>();
        events = new ArrayList<Event>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Adds one person with an attached event to both lists, so the event still comes before the
     * person in row order.
     */
    private void loadDummy() {
        PersonModel pm = new PersonModel();
        pm.id = 1L;
        pm.gender = 1;
        pm.nickname = "testuser";
        pm.signalLevel = 30;
        pm.level = 1;
        people.add(pm);
        
        Event event = new Event();
        event.id = 1L;
        event.name = "na pivo";
        event.description = "Odime na pivo. \n Odma!!";
        pm.event = event;
        events.add(event);
    }

    private List<PersonModel> people;
    private List<Event> events;

    /**
     * Keeps the caller's list by reference rather than copying it, then rebuilds events to match.
     * A null list throws in extractEvents when the for-each loop starts.
     */
    public void changeData(List<PersonModel> people) {
        this.people = people;
        extractEvents();
        notifyDataSetInvalidated();
    }

    /**
     * Clears and refills the current list in place. If the List overload ran last, that list is
     * the caller's own.
     */
    public void changeData(PersonModel[] people) {
        this.people.clear();
        for (PersonModel pm : people) {
            this.people.add(pm);
        }
        extractEvents();
        notifyDataSetInvalidated();
    }

    /**
     * Builds a new list each time, in people order. A person without an event adds nothing, and
     * one Event object attached to two people appears twice.
     */
    private void extractEvents() {
        events = new ArrayList<Event>();
        for (PersonModel pm : people) {
            if (pm.event != null) {
                events.add(pm.event);
            }
        }
    }

    @Override
    public int getCount() {
        // With 2 events and 5 people, the list has 7 rows.
        return events.size() + people.size();
    }

    @Override
    public Object getItem(int position) {
        // With 2 events, position 1 is events.get(1) and position 3 is people.get(1).
        return position < events.size() ? events.get(position) : people.get(position - events.size());
    }

    @Override
    public long getItemId(int position) {
        // Event ids are negated so they don't clash with person ids in the same list. An event
        // with id 1 reports -1, while a person with id 1 reports 1.
        return position < events.size() ? -events.get(position).id : people.get(position - events.size()).id;
    }

    @Override
    public int getItemViewType(int position) {
        return position < events.size() ? EVENT_TYPE : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Person rows get an index already shifted into people, not the raw list position.
        return getItemViewType(position) == EVENT_TYPE ? getEventView(position, convertView, parent) : getPersonView(position - events.size(),
                convertView, parent);
    }

    private View getEventView(int position, View convertView, ViewGroup parent) {
        Event event = events.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_event, null);
            ViewHolder holder = new ViewHolder();
            holder.lblUsername = (TextView) convertView.findViewById(R.id.lblNickname);
            holder.lblUnread = (TextView) convertView.findViewById(R.id.lblUnread);
            convertView.setTag(holder);
        }

        // Both a fresh view and a recycled one reach this point with their holder in the tag.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.lblUsername.setText(event.name);
        holder.lblUnread.setText(event.description);
        return convertView;
    }

    public View getPersonView(int position, View convertView, ViewGroup parent) {
        PersonModel pm = people.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_person, null);
            ViewHolder holder = new ViewHolder();
            holder.lblUsername = (TextView) convertView.findViewById(R.id.lblNickname);
            holder.lblUnread = (TextView) convertView.findViewById(R.id.lblUnread);
            holder.segHigh = convertView.findViewById(R.id.segHigh);
            holder.segMedium = convertView.findViewById(R.id.segMedium);
            holder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
            holder.imgAvatarGender = (ImageView) convertView.findViewById(R.id.imgAvatarGender);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        imageLoader.displayImage(getImageUrl(pm.getImageUrl()), holder.imgAvatar);
        holder.lblUsername.setText(pm.nickname);
        holder.lblUnread.setText(pm.level + " [" + pm.signalLevel + "]");

        // Segment visibility follows pm.signalLevel; the 40 and 70 thresholds are in setSignalLevel.
        setSignalLevel(holder, pm.signalLevel);

        // gender is compared as an object, so 1 gives a red triangle, any other value gives blue,
        // and null throws.
        if (pm.gender.equals(1)) {
            setImageBackgroundDrawable(holder.imgAvatarGender, context.getResources().getDrawable(R.drawable.triangle_red));
        } else {
            setImageBackgroundDrawable(holder.imgAvatarGender, context.getResources().getDrawable(R.drawable.triangle_blue));
        }
        // A count of 3 shows "3 unread messages."; zero or fewer clears the label.
        if (pm.unreadMessages > 0) {
            holder.lblUnread.setText(pm.unreadMessages + " unread messages.");
        } else {
            holder.lblUnread.setText("");
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same event-first split as getView, so a click maps to the row that was drawn.
        if (getItemViewType(position) == EVENT_TYPE) {
            onEventClick(position);
        } else {
            onPersonClick(position - events.size());
        }
    }

    private void onPersonClick(int position) {
        PersonModel pm = people.get(position);
        Intent intent = new Intent(context, ChatActivity.class);
        // The cast throws ClassCastException unless the model implements Parcelable. ChatActivity
        // reads it under "friend".
        intent.putExtra("friend", (Parcelable) pm);
        context.startActivity(intent);
    }

    private void onEventClick(int position) {
        Event event = events.get(position);
        Intent intent = new Intent(context, SubscribeActivity.class);
        intent.putExtra("event", (Parcelable) event);
        context.startActivity(intent);
    }

    /**
     * Traced: a signal of 30 hides both segments, 50 hides only segHigh, and 80 shows both. A null
     * value throws when it is unboxed.
     */
    public void setSignalLevel(ViewHolder viewHolder, Integer signalStr) {

        if (signalStr < 70) {
            viewHolder.segHigh.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.segHigh.setVisibility(View.VISIBLE);
            viewHolder.segMedium.setVisibility(View.VISIBLE);
        }

        if (signalStr < 40) {
            viewHolder.segMedium.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.segMedium.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For an id of "42", this gives the base_url string followed by "/images/42.jpg".
     */
    public String getImageUrl(String user_id) {
        return context.getResources().getString(R.string.base_url) + "/images/" + user_id + ".jpg";
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void setImageBackgroundDrawable(ImageView imageView, Drawable bg) {
        // setBackground exists only from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(bg);
        } else {
            imageView.setBackgroundDrawable(bg);
        }
    }

}
