/*
 * Fills a chat list with messages, one bubble per message with a date and time line under it. An
 * incoming message gets the incoming background and is aligned to the right. Any other message
 * gets the outgoing background and is aligned to the left. getView inflates a row or reuses one,
 * and then runs applyLayout on every bind, because a reused row may still carry the other
 * direction's layout. formatTime turns the message's time string, a count of milliseconds, into
 * the device's locale date and time formats.
 */
package com.lantarel.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantarel.classes.Message;
import com.csgroup.chinesechess.R;

import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private Context context;
    private final List<Message> messages;

    public MessageAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    /**
     * Looks up the four child views once per inflated row, so reused rows read them from the tag
     * instead.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.messageText = v.findViewById(R.id.txtMessage);
        holder.wrapper = v.findViewById(androidx.preference.R.id.content);
        holder.bubbleLayout = v
                .findViewById(R.id.contentWithBackground);
        holder.infoText = v.findViewById(R.id.txtInfo);
        return holder;
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        public TextView messageText;
        public TextView infoText;
        public LinearLayout wrapper;
        public LinearLayout bubbleLayout;
    }

    /**
     * Rewrites the gravity, rules and margins of the bubble, wrapper, text and info line in place,
     * then sets the parameters back so the views take the change.
     */
    private void applyLayout(ViewHolder holder, boolean isIncoming) {
        if (isIncoming) {
            holder.bubbleLayout
                    .setBackgroundResource(R.drawable.incoming_message_bg);
            // The cast requires the bubble's parent to be a LinearLayout, and the wrapper cast
            // below requires its parent to be a RelativeLayout; any other parent throws
            // ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.bubbleLayout
                    .getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            // Layout parameter margins are in raw pixels, so these gaps look smaller on denser
            // screens.
            layoutParams.topMargin = 6;
            layoutParams.bottomMargin = 6;
            holder.bubbleLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.wrapper
                    .getLayoutParams();
            // Passing 0 removes the opposite rule left by a reused row. Keeping both parent-left
            // and parent-right would stretch the wrapper across the whole width.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            holder.wrapper.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams) holder.messageText
                    .getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.messageText.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.infoText
                    .getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.topMargin = 3;
            layoutParams.bottomMargin = 3;
            // Only the right margin is set here, and the outgoing branch sets only the left one.
            layoutParams.rightMargin = 6;
            holder.infoText.setLayoutParams(layoutParams);
        } else {
            holder.bubbleLayout
                    .setBackgroundResource(R.drawable.outgoing_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.bubbleLayout
                    .getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.topMargin = 6;
            layoutParams.bottomMargin = 6;
            holder.bubbleLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.wrapper
                    .getLayoutParams();

            // Clears the right alignment a reused incoming row may carry before adding the left
            // one.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            holder.wrapper.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams) holder.messageText
                    .getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.messageText.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.infoText
                    .getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.topMargin = 3;
            layoutParams.bottomMargin = 3;
            layoutParams.leftMargin = 6;
            holder.infoText.setLayoutParams(layoutParams);
        }

    }



    /**
     * Expects milliseconds since the epoch as text, so "0" gives the epoch moment shown in the
     * local time zone. Text that is not a number, or null, throws NumberFormatException. The
     * result ends with a space after the time.
     */
    private String formatTime(String time) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        Date date = new Date(Long.parseLong(time));
        return dateFormat.format(date) + " " + timeFormat.format(date) + " ";
    }


    @Override
    public int getCount() {
        if (messages != null)
            return messages.size();
        return 0;
    }

    @Override
    public Message getItem(int position) {
        // When the list is null, getCount gives 0, so the list never calls getView to reach this
        // null.
        if (messages != null)
            return messages.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Message message = getItem(position);
        // The inflater is fetched on every call, even when the row is reused and no inflation
        // happens.
        LayoutInflater messageInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflating with a null root drops the layout_* attributes on the layout's root, so
            // the list gives the row its own default parameters.
            convertView = messageInflater
                    .inflate(R.layout.list_item_message, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Runs on every bind, not only after inflation, so a reused row always matches this
        // message's direction.
        applyLayout(holder, message.isIsincoming());

        holder.messageText.setText(message.getMsg());
        holder.infoText.setText(formatTime(message.getTime()));
        return convertView;
    }
}
