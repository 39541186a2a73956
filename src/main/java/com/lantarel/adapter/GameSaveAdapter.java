/*
 * Fills a list with game saves, one row per save showing the save's name and one icon image from
 * the app's assets. The constructor reads the chosen piece set from the default shared preferences
 * once, so every row gets the same image. A later change of that preference shows only in a new
 * adapter. getView inflates a row only when the list offers no view to reuse, and keeps the row's
 * child views in a holder stored as the view's tag.
 */
package com.lantarel.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lantarel.classes.GameSave;
import com.csgroup.chinesechess.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GameSaveAdapter extends BaseAdapter {
	private Context context;
	private AssetManager assets;
	private String iconPath;

	/**
	 * Holds a row's child views so that a reused row skips the findViewById lookups; titleView is
	 * looked up but not written here.
	 */
	private class ViewHolder {
		private ImageView iconView;

        private TextView nameView;
        private TextView titleView;
    }

	/**
	 * The constructor replaces this list with its argument, which may be null.
	 */
	private List<GameSave> saves = new ArrayList<GameSave>();

	public GameSaveAdapter(Context context, List<GameSave> saves) {
		this.context = context;
		this.saves = saves;
		this.assets = context.getAssets();
		// The chosen piece set, as the preferences store it. With nothing stored this gives
		// "piece_set/s0", and getView adds ".png". A stored "1" gives "piece_set/s1".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.iconPath = "piece_set/s"+prefs.getString("pieceSet","0");
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list never asks for a row.
		if (saves != null)
			return saves.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return saves.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not stable when saves are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Inflating with the parent but attachToRoot false keeps the layout's own parameters and
		// leaves attaching to the list.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
					.inflate(R.layout.item_puzzle, parent, false);

			holder = new ViewHolder();

			holder.nameView = convertView.findViewById(R.id.tv_name);
			holder.titleView = convertView.findViewById(R.id.tv_title);
			holder.iconView = convertView.findViewById(R.id.iv_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The asset is opened and decoded again on every bind, and try-with-resources closes the
		// stream even when decoding fails.
		try (InputStream in = assets.open(iconPath + ".png")) {
			holder.iconView.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			e.printStackTrace();
			// If the image cannot be opened, the launcher drawable is set as the view's background
			// instead.
			holder.iconView.setBackgroundResource(R.drawable.ic_launcher);
		}
		// The name is built with the context, so it can depend on the app's resources.
		holder.nameView.setText(saves.get(position).getName(context));
		return convertView;
	}
}
