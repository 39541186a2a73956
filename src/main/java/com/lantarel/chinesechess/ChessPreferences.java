/*
 * Settings screen built on the framework PreferenceActivity from R.xml.globalprefs, with a toolbar
 * inserted above the list and custom pickers for the color scheme and the piece set. Each picker
 * opens an AlertDialog holding a ListView of Item rows. Choosing a row writes the value to the
 * default shared preferences through one shared editor, updates the preference's icon and
 * dismisses the dialog held in the alert field. ColorSchemeListener handles the color scheme
 * picker and reads and writes this activity's _colorScheme and alert fields directly, so those
 * fields stay package-visible.
 */
package com.lantarel.chinesechess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.lantarel.adapter.IconPickerPreference;
import com.lantarel.adapter.ItemAdapter;
import com.lantarel.classes.Item;
import com.csgroup.chinesechess.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.GameUtils;

@SuppressWarnings("deprecation")
public class ChessPreferences extends PreferenceActivity {
	private String _pieceSet;
	int _colorScheme;
	AlertDialog alert;

    public void initActionbar() {
		// Walks three parents up from the list view and inserts the toolbar as the first child.
		// The cast needs the view found there to be a LinearLayout, so a different framework
		// preference layout would make it fail.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, root, false);
		root.addView(bar, 0);
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GameUtils.applyLocale(this);
		super.onCreate(savedInstanceState);

		// Add the toolbar above the preference list
        initActionbar();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		
		_colorScheme = prefs.getInt("ColorScheme", 1);
		_pieceSet = prefs.getString("pieceSet", "0");
		
		addPreferencesFromResource(R.xml.globalprefs);
		
        Preference showLastMove = findPreference("showLastMove");
		// Rendering the showLastMove row without a parent gives the theme's default summary and
		// title colors. These are copied onto the icon picker preferences so they match the other
		// rows.
		TextView sum = showLastMove.getView(null, null).findViewById(android.R.id.summary);
		final int summaryColor = sum.getCurrentTextColor();

		TextView title = showLastMove.getView(null, null).findViewById(android.R.id.title);
		final int titleColor = title.getCurrentTextColor();
		
        final IconPickerPreference colorSchemePref = (IconPickerPreference) findPreference("colorSchemeHandle");
        
        colorSchemePref.setOnPreferenceClickListener(new ColorSchemeListener(this, prefs, editor, colorSchemePref,
        														summaryColor, titleColor ));
		colorSchemePref.setSummaryColor(summaryColor);
		colorSchemePref.setTitleColor(titleColor);

        final IconPickerPreference pieceSet = (IconPickerPreference) findPreference("pieceSet");        
        pieceSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		
            	String[] arraysDis = getResources().getStringArray(R.array.pieceSetDisplay);
            	String[] arrays = getResources().getStringArray(R.array.pieceSetArray);
        		
    			// Choose the piece set
    			AlertDialog.Builder builder = new AlertDialog.Builder(ChessPreferences.this);
    			builder.setTitle(R.string.title_pick_pice);
    			builder.setIcon(R.drawable.ic_launcher);
    			
                ListView modeList = new ListView(getBaseContext());
                modeList.setCacheColorHint(Color.parseColor("#00000000"));
                modeList.setBackgroundColor(Color.WHITE);

                List<Item> itemGame = new ArrayList<Item>();
                
                // Re-read on every click so that the selected row reflects a choice made earlier
                // on this same screen.
                _pieceSet = prefs.getString("pieceSet", "0");
                
                int i = 0;
                // arrays holds the stored values and arraysDis their display names, matched by
                // index, so arraysDis needs at least as many entries. A row is marked selected
                // when its value equals the stored one; with nothing stored, the row whose value
                // is "0" is selected.
                for(String s : arrays ) {
                	Item item = new Item("" + s, arraysDis[i]);
                	
                	if (s.equals(_pieceSet)) {
                		item.setSelected(true);
                	}
                	itemGame.add(item);
                	i++;
                }
                
                ItemAdapter adapter = new ItemAdapter(getBaseContext(), itemGame);
                adapter.setPieceSet("piece_set");
                modeList.setAdapter(adapter);

                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        // The value is committed synchronously, and the icon path is built from
                        // it: value "1" gives "piece_set/s1.png". alert is assigned before the
                        // dialog is shown, so it is set by the time a row can be tapped.
                        editor.putString("pieceSet", arrays[position]);
                        editor.commit();
                		pieceSet.setIconPath("piece_set/s" + arrays[position] + ".png");
                		pieceSet.loadIcon();
                        alert.dismiss();
                    }
                });

    			builder.setView(modeList);

    			builder.setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    				}
    			});

    			alert = builder.create();
    			alert.show();
    			
    			return true;
            }
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
