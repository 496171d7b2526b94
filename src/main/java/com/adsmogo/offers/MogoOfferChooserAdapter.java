/*
 * List adapter that shows each string in items as one row, with the position doubling as the item
 * id. getView reuses a recycled row when given one and only swaps its text, so any convertView
 * passed in must be an OfferChooserView built here. Each row is a horizontal layout holding one
 * black TextView of size 20, centred vertically and pushed right by a left margin from
 * Util.getScreenPixels(context, 50).
 */
package com.adsmogo.offers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bradavo.show.util.Util;

public class MogoOfferChooserAdapter extends BaseAdapter {
	Context context;
	String[] items;
	public MogoOfferChooserAdapter(Context context,String[] items) {
		this.context = context;
		this.items = items;
	}
	@Override
	public int getCount() {
		// items must not be null; an empty array gives an empty list.
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new OfferChooserView(context);
		}
		
		final OfferChooserView view = (OfferChooserView) convertView;	
		String item = items[position];
		
		view.textView.setText(item);

		return convertView;
	}
	class OfferChooserView extends LinearLayout{
		Context context;
		TextView textView ;
		public OfferChooserView(Context context){
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
	        setGravity(Gravity.CENTER);
	        setPadding(0, 0, 0, 0);            
            textView = new TextView(context);            
            textView.setPadding(10, 15, 5, 15);
            textView.setTextSize(20);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);                      
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            layoutParams.leftMargin = Util.getScreenPixels(context, 50);
            addView(textView, layoutParams);    
		}		
	}
}
