package unnamed;

import com.csgroup.chinesechess.R;

/** Attribute sets read by the app's custom views. */
public class Styleables {
	/** The icon picker preference's iconType attribute. */
	public static final int[] attrs_icon = { R.attr.iconType };
}
