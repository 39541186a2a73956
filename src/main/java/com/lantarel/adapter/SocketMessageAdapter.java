/*
 * Lists rooms as menu rows. Each row is labelled by its position and carries a subtitle that is
 * either an offline notice or the room's URL-decoded message. Every row gets the launcher icon and
 * fixed colors from GameUtils. As in the other adapters, a row is inflated only when no view is
 * offered for reuse, and its child views are kept in a holder stored as the view tag.
 */
package com.lantarel.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantarel.classes.SocketMessage;
import com.csgroup.chinesechess.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import unnamed.GameUtils;

public class SocketMessageAdapter extends BaseAdapter {
    private Context context;
    private AssetManager assets;
    private String pathPrefix;

    /**
     * Caches the row's icon, name and subtitle views between binds.
     */
    private class ViewHolder {
        private ImageView iconView;

        private TextView nameView;
        private TextView titleView;
    }

    /**
     * The constructor replaces this list with its argument. A null list makes getCount report 0.
     */
    private List<SocketMessage> messages = new ArrayList<SocketMessage>();

    public SocketMessageAdapter(Context context, List<SocketMessage> messages) {
        this.context = context;
        this.messages = messages;
        this.assets = context.getAssets();
        this.pathPrefix = this.context.getSharedPreferences("ChessPlayer",
                Context.MODE_PRIVATE).getString("pieceSet", "highres") +"/";
    }

    @Override
    public int getCount() {

        if (messages != null)
            return messages.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {

        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater
                    .inflate(R.layout.item_menu, parent, false);

            holder = new ViewHolder();

            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.titleView = convertView.findViewById(R.id.tv_title);
            // The font is loaded from the assets only for newly inflated rows; reused rows keep
            // it.
            holder.nameView.setTypeface(Typeface.createFromAsset(assets, "fonts/GoodDog.otf"));
            holder.iconView = convertView.findViewById(R.id.iv_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each row gets the same image, set as the background rather than as the image.
        holder.iconView.setBackgroundResource(R.drawable.ic_launcher);
        // The subtitle is made visible on every bind, so it shows even when the inflated layout
        // hides it.
        holder.titleView.setVisibility(View.VISIBLE);
        // Labels count from one, so position 0 reads "Room 1".
        holder.nameView.setText("Room " + (position+1));
        try {
            // URL-decoding turns "+" into a space and %XX escapes into characters, so "Red%20room"
            // becomes "Red room". A text that is no valid escape, such as "100%", is shown as it is.
            // A padding row of the list is no room to join and says so.
            holder.titleView.setText(messages.get(position).isOffline() ? context.getString(R.string.room_offline)
                    : URLDecoder.decode(messages.get(position).getMesasge(), "utf-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            // The failure is only logged; the row still gets a subtitle below.
            ex.printStackTrace();
            // When decoding fails, the raw message text is shown unchanged.
            holder.titleView.setText(messages.get(position).getMesasge());
        }
        // Colors are set on every bind, so rows that are reused look the same as new ones.
        holder.titleView.setTextColor(GameUtils.highlightColor);
        holder.nameView.setTextColor(GameUtils.blackColor);
        return convertView;
    }
}
