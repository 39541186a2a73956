/*
 * Opens the color scheme picker when its preference is clicked. It also holds the state the row
 * and cancel handlers need: the ChessPreferences activity, the preferences and their shared
 * editor, the icon picker preference and the two text colors to reapply. Each click builds a new
 * dialog and stores it in the activity's alert field, which ColorSchemeItemClickListener later
 * dismisses.
 */
package com.lantarel.chinesechess;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.widget.ListView;

import com.lantarel.adapter.IconPickerPreference;
import com.lantarel.adapter.ItemAdapter;
import com.lantarel.classes.Item;
import com.csgroup.chinesechess.R;

import java.util.ArrayList;
import java.util.List;

class ColorSchemeListener implements Preference.OnPreferenceClickListener  {
	final ChessPreferences activity;
	final SharedPreferences prefs;
	final SharedPreferences.Editor editor;
	final IconPickerPreference colorSchemePref;
	final int summaryColor;
	final int titleColor;

    ColorSchemeListener (ChessPreferences app, SharedPreferences _prefs, SharedPreferences.Editor _editor, 
    		IconPickerPreference _colorSchemePref, int _summaryColor, int _titleColor) {
    	activity = app;
    	prefs = _prefs;
    	editor = _editor;
    	colorSchemePref = _colorSchemePref;
    	summaryColor = _summaryColor;
    	titleColor = _titleColor;
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {

        String[] colorscheme = activity.getResources().getStringArray(R.array.colorschemes);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_pick_colorscheme);
        builder.setIcon(R.drawable.ic_launcher);

        ListView modeList = new ListView(activity.getBaseContext());
        modeList.setCacheColorHint(Color.parseColor("#00000000"));
        modeList.setBackgroundColor(Color.WHITE);

        List<Item> itemGame = new ArrayList<Item>();
        // Stored schemes are numbered from 1, with 1 as the default, so rows are numbered from 1
        // as well. The row whose number matches the stored value is marked selected, and with no
        // stored value the first row is selected.
        activity._colorScheme = prefs.getInt("ColorScheme", 1);
        int scheme = 1;
        for (String s : colorscheme) {
            Item item = new Item("" + scheme, s);

            if (scheme == activity._colorScheme) {
                item.setSelected(true);
            }
            itemGame.add(item);
            scheme++;
        }

        ItemAdapter adapter = new ItemAdapter(activity.getBaseContext(), itemGame);
        adapter.setPieceSet("color_scheme");
        modeList.setAdapter(adapter);

        modeList.setOnItemClickListener(new ColorSchemeItemClickListener(this));

        builder.setView(modeList);

        builder.setPositiveButton(activity.getString(R.string.button_cancel), new ColorSchemeCancelListener(this));

        // Assigned before show, so alert is already set when a row tap reaches
        // ColorSchemeItemClickListener.
        activity.alert = builder.create();
        activity.alert.show();

        return true;
    }
}
