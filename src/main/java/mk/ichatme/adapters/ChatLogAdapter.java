/*
 * Builds the rows of a chat with one friend. Messages not sent by the user sit on the right with
 * the friend's gender marker; the user's own messages sit on the left. Each row view is inflated
 * once and keeps a ViewHolder in its tag. Photos and the user's gender marker are set only when a
 * row is first built, while text, time and alignment are set on every bind. Static helpers decode
 * a local image at reduced size for the user's photo.
 */
package mk.ichatme.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import mk.ichatme.R;
import mk.ichatme.models.ChatModel;
import mk.ichatme.models.PersonModel;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.ImageLoader;

public class ChatLogAdapter extends BaseAdapter {

    /**
     * Caches child views so recycled rows skip repeated findViewById calls.
     */
    private static class ViewHolder {
        LinearLayout container;
        ImageView meIcon, friendIcon;
        ImageView myGender, friendGender;
        TextView lblMessage;
        TextView lblTime;
        RelativeLayout textContainer;
        public String myPhoto;

    }

    private Context ctx;
    /**
     * Held by reference. changeData swaps the whole list and redraws.
     */
    private List<ChatModel> chatLogList;
    private LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private PersonModel friend;
    /**
     * Read once in the constructor. Compared with "1" to choose red, otherwise blue.
     */
    private String myGender;

    public ChatLogAdapter(Context ctx, List<ChatModel> chat, PersonModel friend) {
        this.ctx = ctx;
        this.chatLogList = chat;
        this.friend = friend;

        // The same drawable is used as the placeholder and as the fallback image.
        imageLoader = new ImageLoader(ctx, R.drawable.ic_action_person_bigger, R.drawable.ic_action_person_bigger);
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        myGender = SharedPrefsUtil.getFromShared(ctx, "gender");

    }

    public void setFriend(PersonModel friend){
        this.friend = friend;
        notifyDataSetInvalidated();
    }

    public void changeData(List<ChatModel> data) {
        this.chatLogList = data;
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return chatLogList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatLogList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the message's own id, so ids stay with messages rather than positions.
        return chatLogList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ChatModel cm = chatLogList.get(position);
        // Read on every bind and passed to isMine to decide which side the message goes on.
        String nickname = SharedPrefsUtil.getFromShared(ctx, "nickname");

        ViewHolder holder;

        // Only new rows reach this branch. Recycled rows keep the photos and the user's gender
        // marker set when they were built.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_chat, null);
            holder = new ViewHolder();

            holder.myPhoto = SharedPrefsUtil.getFromShared(ctx, "profile_picture");

            holder.container = (LinearLayout) convertView
                    .findViewById(R.id.chatLogItemContainer);

            holder.lblMessage = (TextView) convertView
                    .findViewById(R.id.lblMessage);
            holder.lblTime = (TextView) convertView
                    .findViewById(R.id.lblTime);
            holder.textContainer = (RelativeLayout) convertView
                    .findViewById(R.id.textContainer);

            holder.meIcon = (ImageView) convertView
                    .findViewById(R.id.meIcon);
            holder.myGender = (ImageView) convertView
                    .findViewById(R.id.myGender);

            holder.friendIcon = (ImageView) convertView
                    .findViewById(R.id.friendIcon);
            holder.friendGender = (ImageView) convertView
                    .findViewById(R.id.friendGender);

            // A stored value of "0" leaves the layout's default icon; any other value is treated
            // as a file path and decoded to about 100 by 100 pixels.
            if (!holder.myPhoto.equals("0")) {
                holder.meIcon.setImageBitmap(decodeSampledBitmapFromFile(holder.myPhoto, 100, 100));
            }
            if (myGender.equals("1")) {
                setImageBackgroundDrawable(holder.myGender, ctx.getResources().getDrawable(R.drawable.triangle_red));
            } else {
                setImageBackgroundDrawable(holder.myGender, ctx.getResources().getDrawable(R.drawable.triangle_blue));
            }

            // Loaded through ImageLoader with placeholders, from the URL built by getImageUrl.
            imageLoader.displayImage(getImageUrl(friend.id.toString()), holder.friendIcon);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.lblMessage.setText(String.valueOf(cm.message));
        // Shows time of day first and then the date as day-month-year, with a new formatter for
        // each row.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
        holder.lblTime.setText(formatter.format(cm.time));


        // Recycled views keep earlier alignment rules, so the opposite rule is cleared first
        if (!cm.isMine(nickname)) {
            holder.container.setGravity(Gravity.RIGHT);

            // The friend's marker is red when gender equals 1 and blue otherwise.
            if (friend.gender.equals(1)) {
                setImageBackgroundDrawable(holder.friendGender, ctx.getResources().getDrawable(R.drawable.right_triangle_red));
            } else {
                setImageBackgroundDrawable(holder.friendGender, ctx.getResources().getDrawable(R.drawable.right_triangle_blue));
            }

            holder.textContainer.setBackgroundResource(R.drawable.bubble_patch_right);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.lblMessage.getLayoutParams();
            // An anchor of 0 removes the rule. The message label and the time label are pushed to
            // opposite sides inside the bubble.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.lblMessage.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) holder.lblTime.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.lblTime.setLayoutParams(params);

        } else {
            holder.container.setGravity(Gravity.LEFT);

            holder.textContainer.setBackgroundResource(R.drawable.bubble_patch_left);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.lblMessage.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.lblMessage.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) holder.lblTime.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.lblTime.setLayoutParams(params);
        }
        return convertView;
    }

    public String getImageUrl(String user_id) {
        // For user id 42 this gives base_url + "/images/42.jpg".
        return ctx.getResources().getString(R.string.base_url) + "/images/" + user_id + ".jpg";
    }

    //set background
    @SuppressWarnings("deprecation")
    public void setImageBackgroundDrawable(ImageView imageView, Drawable drawable) {
        // setBackground exists from Jelly Bean (API 16); older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(drawable);
        } else {
            imageView.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The first pass reads only the dimensions and allocates no pixels. The second pass decodes
     * the subsampled image, and it returns null if the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the largest power of two that keeps both halved sides above the request. Example: a
     * 1000×800 image with a 100×100 request has halves 500 and 400. The factor doubles to 2 (250,
     * 200), then to 4 (125, 100), and stops because 100 is not greater than 100. The result is 4,
     * which decodes to 250×200. When the bounds could not be read they are not positive, so the
     * result stays 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
