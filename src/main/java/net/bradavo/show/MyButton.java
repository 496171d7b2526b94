/*
 * A button drawn from three background slices: fixed-width left and right layouts with a
 * single-line text view stretched between them. refreshBackground picks one of four image sets and
 * a label for a download state, then applies the normal images. The touch listener swaps to the
 * pressed set on ACTION_DOWN and back on ACTION_UP or ACTION_CANCEL. Until refreshBackground has
 * run, all six drawables are null, so no images show.
 */
package net.bradavo.show;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bradavo.show.util.L;
import net.bradavo.show.util.Util;

public class MyButton extends RelativeLayout {

	Context context;
	RelativeLayout leftLayout, rightLayout;
	TextView textView;
	
	/**
	 * Normal-state slices for left, right and centre; each is replaced by refreshBackground.
	 */
	Drawable btnBgL = null;
	Drawable btnBgR = null;
	Drawable btnBgC = null;
	/**
	 * Pressed-state slices, shown only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL.
	 */
	Drawable btnBgClickL = null;
	Drawable btnBgClickR = null;
	Drawable btnBgClickC = null;
	
	
	/**
	 * Last state passed to refreshBackground, stored even when it matches no case.
	 */
	int action = 0;
	@SuppressWarnings("deprecation")
	public MyButton(Context context) {
		super(context);
		this.context = context;
		
		
		leftLayout = new RelativeLayout(context);
		// The ids 100001 and 100002 are what textView's RIGHT_OF and LEFT_OF rules point to, so
		// they must stay in step with those rules.
		leftLayout.setId(100001);
		// Widths 16 and 76 and height 52 go through Util.getScreenPixels before use, as do the
		// text sizes in refreshBackground.
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
				Util.getScreenPixels(context, 16),Util.getScreenPixels(context, 52));
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(leftLayout,lps);

		rightLayout = new RelativeLayout(context);
		rightLayout.setId(100002);
		RelativeLayout.LayoutParams rps = new RelativeLayout.LayoutParams(
				Util.getScreenPixels(context, 76),Util.getScreenPixels(context, 52));
		rps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(rightLayout,rps);
		
		textView = new TextView(context);
		textView.setSingleLine();
		textView.setGravity(Gravity.CENTER);
		textView.setText("");
		// The FILL_PARENT width is narrowed by the LEFT_OF and RIGHT_OF rules to the gap between
		// the two side slices.
		RelativeLayout.LayoutParams tps = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,Util.getScreenPixels(context, 52));
		tps.addRule(LEFT_OF, 100002);
		tps.addRule(RIGHT_OF, 100001);
		addView(textView,tps);
		
		
		setOnTouchListener(new OnTouchListener() {
			
				public boolean onTouch(View v, MotionEvent event) {
					
					// Only the pressed look changes here; the touch itself is left to other
					// handlers.
					L.v("offer", event.getAction());
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setClickBackground();
						break;
					
					case MotionEvent.ACTION_UP:
						setNormalBackground();
						break;
					case MotionEvent.ACTION_CANCEL:
						setNormalBackground();
						break;
					}
					
					// Returning false leaves the event unconsumed, so the view's own touch
					// handling, including any click listener, still runs.
					return false;
				}
		});
		
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Reapplies the normal images whenever the size changes; before refreshBackground has run
		// they are null, which clears the backgrounds.
		try { 
			leftLayout.setBackgroundDrawable(btnBgL);
			rightLayout.setBackgroundDrawable(btnBgR);
			textView.setBackgroundDrawable(btnBgC);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}


	
	@SuppressWarnings("deprecation")
	public void setNormalBackground(){
		try {
			leftLayout.setBackgroundDrawable(btnBgL);
			rightLayout.setBackgroundDrawable(btnBgR);
			textView.setBackgroundDrawable(btnBgC);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public void setClickBackground(){
		try {
			leftLayout.setBackgroundDrawable(btnBgClickL);
			rightLayout.setBackgroundDrawable(btnBgClickR);
			textView.setBackgroundDrawable(btnBgClickC);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * A null argument is ignored and the previous text stays.
	 */
	public void setText(CharSequence chars){
		if(textView!=null&&chars!=null){
			textView.setText(chars);
		}
	}
	
	/**
	 * Applies to the whole view, but AbsoluteSizeSpan parts set by refreshBackground keep their
	 * own size.
	 */
	public void setTextSize(float size){
		if(textView!=null){
			textView.setTextSize(size);
		}
	}
	
	public void setTextColor(int color){
		if(textView!=null){
			textView.setTextColor(color);
		}
	}
	
	/**
	 * Action 0 means not downloaded, 1 a resumable download, 2 downloaded but not installed and 3
	 * installed, as the case comments say. Each case loads six images from the classpath assets
	 * folder, shows the normal ones and sets a label; any other value changes only the action
	 * field.
	 */
	public void refreshBackground(int action,int appSize){
		this.action = action;
		switch (action) {
		case 0://未下载
			 btnBgL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_left_1.png"));
			 btnBgR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_right_1.png"));
			 btnBgC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_center_1.png"));
			 btnBgClickL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_left_1.png"));
			 btnBgClickR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_right_1.png"));
			 btnBgClickC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_center_1.png"));
			setNormalBackground();
			// appSize is divided by 1024 and rounded to two decimals: 2560 gives 2.5, and 1000
			// gives 97.65625, rounded to 98, so 0.98. Any value from 0 to 5 rounds to 0, which
			// takes the branch with no size suffix.
			double size = Math.round(appSize*1.0/1024*100)*1.0/100;
			Spannable WordtoSpan ;
			// The label reads "tap to download"; the trailing space separates it from the size
			// part.
			String text = "点击下载 ";
			String str = "(大小:"+size+"M)";
			if(size==0){
				WordtoSpan = new SpannableString(text);
				WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 16)), 0, text.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(WordtoSpan);
			}else{
				text = text+str;
				WordtoSpan = new SpannableString(text);
				// The first span covers the 5-character label at size 16, and the second covers
				// only the bracketed size at size 12; both split at text.length()-str.length().
				WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 16)), 0, text.length()-str.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 12)), text.length()-str.length(), text.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(WordtoSpan);
			}
			break;
		case 1://断点续传
			 btnBgL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_left_1.png"));
			 btnBgR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_right_1.png"));
			 btnBgC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_center_1.png"));
			 btnBgClickL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_left_1.png"));
			 btnBgClickR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_right_1.png"));
			 btnBgClickC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_center_1.png"));
			setNormalBackground();
			// Same rounding and two-part label as case 0, with the label "continue download" and
			// the same _1 images.
			double size1 = Math.round(appSize*1.0/1024*100)*1.0/100;
			Spannable WordtoSpan1 ;
			String text1 = "继续下载 ";
			String str1 = "(大小:"+size1+"M)";
			if(size1==0){
				WordtoSpan1 = new SpannableString(text1);
				WordtoSpan1.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 16)), 0, text1.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(WordtoSpan1);
			}else{
				text1 = text1+str1;
				WordtoSpan1 = new SpannableString(text1);
				WordtoSpan1.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 16)), 0, text1.length()-str1.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				WordtoSpan1.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 12)), text1.length()-str1.length(), text1.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(WordtoSpan1);
			}
			break;
		case 2://已下载未安装 
			 // The _2 images replace the _1 set. The label "downloaded, tap to install" has no
			 // size suffix and is set at size 16 throughout.
			 btnBgL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_left_2.png"));
			 btnBgR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_right_2.png"));
			 btnBgC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_center_2.png"));
			 btnBgClickL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_left_2.png"));
			 btnBgClickR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_right_2.png"));
			 btnBgClickC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_center_2.png"));
			setNormalBackground();
			String info = "已下载，点击安装";
			Spannable WordtoSpan2 = new SpannableString(info);
			WordtoSpan2.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 16)), 0, info.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			setText(WordtoSpan2);
			break;
		case 3://已安装
			// The _3 images with the label "tap to run" at size 16.
			btnBgL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_left_3.png"));
			btnBgR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_right_3.png"));
			btnBgC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_center_3.png"));
			btnBgClickL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_left_3.png"));
			btnBgClickR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_right_3.png"));
			btnBgClickC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/detail_btn_click_center_3.png"));
			setNormalBackground();
			String info3 = "点击运行";
			Spannable WordtoSpan3 = new SpannableString(info3);
			WordtoSpan3.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 16)), 0, info3.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			setText(WordtoSpan3);
			break;
		// Unknown states leave the drawables and label from the previous call in place.
		default:
			break;
		}
	}
	
}
