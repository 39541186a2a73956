/*
 * Shows a settings row with a preview image from the assets beside its title and summary. The XML
 * attribute iconType, read once in the constructor, decides which stored preference picks the
 * image: the integer color scheme or the string piece set. onBindView looks up the row's views,
 * builds the path and loads the image. The color setters and loadIcon need a bind first, because
 * the view fields stay null until then. A path given to setIconPath is overwritten at bind time
 * when iconType matches one of the two known values.
 */
package com.lantarel.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.csgroup.chinesechess.R;

import java.io.IOException;
import java.io.InputStream;

public class IconPickerPreference extends Preference {
    private Context context;
    private AssetManager assets;
    private String iconType;
    private String iconPath;

    private ImageView iconView;
    private TextView titleView;

    private TextView summaryView;
    private SharedPreferences prefs;
    /**
     * Before the first bind the summary view is null, so this call does nothing.
     */
    public void setSummaryColor(int color){
        if(summaryView!=null)
            summaryView.setTextColor(color);
    }
    public void setTitleColor(int color){
        if(titleView!=null)
            titleView.setTextColor(color);
    }
    public IconPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.assets = context.getAssets();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.attrs_icon, 0,0);
        try {
            // Reads the styled iconType attribute from the XML that declares this preference.
            iconType = array.getString(R.styleable.attrs_icon_iconType);
        }finally {
            // Recycling in finally returns the TypedArray even if reading it throws.
            array.recycle();
        }

    }

    public void setIconPath(String iconPath){
        this.iconPath = iconPath;
    }
    /**
     * Needs iconView from onBindView and a path set before it. An IOException is only logged, so
     * the view keeps whatever image it had.
     */
    public void loadIcon() {
        try (InputStream in = assets.open(iconPath)) {
            iconView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        iconView = view.findViewById(R.id.iconSelected);
        summaryView = view.findViewById(android.R.id.summary);
        titleView = view.findViewById(android.R.id.title);
        if (iconType.equals(context.getString(R.string.icon_default_ColorScheme))) {
            // The scheme is stored as an int. A stored 3 gives "color_scheme/b3.png", and with
            // nothing stored it gives "color_scheme/b1.png".
            iconPath = "color_scheme/b" + prefs.getInt("ColorScheme",1)+".png";
        }
        if (iconType.equals(context.getString(R.string.icon_default_pieceSet))) {
            // Unlike the color scheme, the piece set is stored as a string, and the full path here
            // already ends in ".png".
            iconPath = "piece_set/s" + prefs.getString("pieceSet","0")+".png";
        }
        loadIcon();
    }
}
