/*
 * Supplies drawables for the img tags made by processTags: sources beginning with em map to the
 * drawable resource of the same name in the app package.
 */
package com.beldetra.guiyou.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class ArticleImageGetter implements Html.ImageGetter {
	
	private Context context;
	
	public ArticleImageGetter(Context context) {
		
		this.context = context;
		
	}
	
    @Override
    public Drawable getDrawable(String source) {
    	
    	Drawable drawable = null;
    	if (source.startsWith("em")) {
    		
    		int id = context.getResources().getIdentifier(source, "drawable", "com.beldetra.guiyou");
            // Id 0 means no such resource exists, so null is returned, as it is for other sources.
            // Bounds take the drawable's intrinsic size.
            if (id != 0) {
            	
            	drawable = context.getResources().getDrawable(id);
        		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        		
            }
    	}
    	
        return drawable;
    }
}
