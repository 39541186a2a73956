/*
 * Backs a menu list of items. Each row shows the item's name in a font from the assets, an icon
 * from a piece-set folder in the assets, and a highlighted background when the item is selected.
 * The folder comes from the private preferences file "ChessPlayer", falling back to "highres", and
 * setPieceSet can change it later. Rows are inflated only when no view is offered for reuse. Their
 * child views are kept in a holder stored as the view tag.
 */
package com.lantarel.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantarel.classes.Item;
import com.csgroup.chinesechess.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends BaseAdapter {
    private Context context;
    private AssetManager assets;
    /**
     * Always ends in "/", so a prefix of "highres/" and an icon named "x" give the asset path
     * "highres/x.png".
     */
    private String pathPrefix;

    private List<Item> items = new ArrayList<Item>();

    public ItemAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
        this.assets = context.getAssets();
        this.pathPrefix = this.context.getSharedPreferences("ChessPlayer",
                Context.MODE_PRIVATE).getString("pieceSet", "highres") +"/";
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Only rows drawn after this call use the new folder; rows already on screen keep their old
     * icon until they are bound again.
     */
    public void setPieceSet(String pieceSet) {
        this.pathPrefix = pieceSet+"/";
    }

    @Override
    public int getCount() {
        if (items != null)
            return items.size();
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The item is fetched before the view, because both new and reused rows are filled from it
        // below.
        Item item = getItem(position);


        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater
                    .inflate(R.layout.item_menu, parent, false);

            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_name);
            // The font file is loaded again for each newly inflated row, but not for reused rows,
            // which keep their typeface.
            holder.nameView.setTypeface(Typeface.createFromAsset(assets, "fonts/GoodDog.otf"));
            holder.iconView = convertView.findViewById(R.id.iv_icon);
            holder.container = convertView.findViewById(R.id.ll_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A missing icon is only logged, so a reused row can keep the previous item's icon.
        try (InputStream in = assets.open(pathPrefix+item.getIcon()+".png")) {
            holder.iconView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
        holder.nameView.setText(item.getName());
        // Both branches are needed because a reused row still carries the background set for its
        // last item.
        if(item.isSelected()) {
            holder.container.setBackgroundResource(R.drawable.gradient_box);
        }else {
            holder.container.setBackgroundDrawable(null);
        }
        return convertView;
    }

    /**
     * Caches the row's icon, name and container views between binds.
     */
    private class ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private LinearLayout container;
    }
}
