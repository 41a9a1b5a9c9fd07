/*
 * Sets an ImageView's layout params to the intrinsic width and height of a drawable resource. The
 * view must already have layout params, which are modified and then set back on it.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageViewTools {

	public static void setImageSize(final ImageView source, int idResource){
		Context context = source.getContext();
		
		Drawable placeholder = context.getResources().getDrawable(idResource);
		ViewGroup.LayoutParams params =source.getLayoutParams();
		params.width = placeholder.getIntrinsicWidth();
		params.height = placeholder.getIntrinsicHeight();
		source.setLayoutParams(params);
	}
}
