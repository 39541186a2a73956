/*
 * Handles a tap on a row of the color scheme dialog and writes the choice through the
 * ColorSchemeListener it was built with. The list position counts from zero, while the stored
 * ColorScheme and the icon file count from one: tapping the third row stores 3 and loads
 * "color_scheme/b3.png".
 */
package com.lantarel.chinesechess;

import android.view.View;
import android.widget.AdapterView;

class ColorSchemeItemClickListener implements AdapterView.OnItemClickListener
	{
		final ColorSchemeListener listener;

        ColorSchemeItemClickListener (ColorSchemeListener _listener) {
        	listener = _listener;
        }
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			
			listener.activity._colorScheme = position;
			 listener.editor.putInt("ColorScheme", listener.activity._colorScheme + 1);
             listener.editor.commit();
             listener.colorSchemePref.setIconPath("color_scheme/b"
                     + (position + 1) + ".png");
             listener.colorSchemePref.loadIcon();

             listener.colorSchemePref.setSummaryColor(listener.summaryColor);
             listener.colorSchemePref.setTitleColor(listener.titleColor);

			 listener.activity.alert.dismiss();

		}
	}
