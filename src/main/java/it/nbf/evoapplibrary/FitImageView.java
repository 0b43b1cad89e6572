/*
 * Picks the scale type once at construction: crop true gives CENTER_CROP, false gives FIT_CENTER,
 * and both keep the aspect ratio.
 */
package it.nbf.evoapplibrary;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image that fills its page: the whole image fitted in, or the page covered and the image cut.
 */
public class FitImageView extends ImageView {

	public FitImageView(Context context, boolean crop) {
		super(context);
		setScaleType(crop ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
	}
}
