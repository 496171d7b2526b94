/*
 * Draws a footer button with a loading state on top of it. The button face is built from three
 * image pieces: a 24-unit left cap, a matching right cap and a center label stretched between
 * them. On top of the button sits a spinner with a fixed loading text. btnArea and loadArea fill
 * the same space; load shows the spinner and hides the button, and complete does the reverse.
 * Touches on btnArea swap all three pieces to pressed images and back. setText, setTextSize and
 * setTextColor pass through to the center label.
 */
package net.bradavo.show;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bradavo.show.util.L;
import net.bradavo.show.util.Util;

public class MainLoadCavasFooterView extends RelativeLayout {
    RelativeLayout leftLayout;
    RelativeLayout rightLayout;

    Context context;

    TextView textView;
    /**
     * Six images are decoded once in the constructor and reused on every swap between the normal
     * and pressed states.
     */
    Drawable btnBgL = null, btnBgR = null, btnBgC = null, btnBgClickL = null, btnBgClickR = null, btnBgClickC = null;

    RelativeLayout btnArea;
    RelativeLayout loadArea;

    public MainLoadCavasFooterView(Context context) {
        super(context);
        this.context = context;

        btnBgL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/footer_btn_left.png"));
        btnBgR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/footer_btn_right.png"));
        btnBgC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/footer_btn_center.png"));
        btnBgClickL = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/footer_btn_click_left.png"));
        btnBgClickR = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/footer_btn_click_right.png"));
        btnBgClickC = new BitmapDrawable(this.getClass().getResourceAsStream("/net/bradavo/show/assets/footer_btn_click_center.png"));

        btnArea = new RelativeLayout(context);
        addView(btnArea, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        loadArea = new RelativeLayout(context);
        // Starts hidden; load makes it visible. Both layers fill this view, so only one of them
        // should show.
        loadArea.setVisibility(View.INVISIBLE);
        loadArea.setPadding(Util.getScreenPixels(context, 20), Util.getScreenPixels(context, 10), Util.getScreenPixels(context, 10), Util.getScreenPixels(context, 10));
        addView(loadArea, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        ProgressBar pb = new ProgressBar(context);
        // Id 500001 anchors the RIGHT_OF rule that puts the loading text beside the spinner.
        pb.setId(500001);
        LayoutParams rlp_1 = new LayoutParams(Util.getScreenPixels(context, 45), Util.getScreenPixels(context, 45));
        rlp_1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp_1.addRule(RelativeLayout.CENTER_VERTICAL);
        loadArea.addView(pb, rlp_1);

        TextView text = new TextView(context);
        text.setPadding(Util.getScreenPixels(context, 20), 0, 0, 0);
        text.setTextSize(16);
        text.setTextColor(Color.BLACK);
        // Fixed text; no method here changes it.
        text.setText("加载中...");

        LayoutParams rlp_2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        rlp_2.addRule(RelativeLayout.RIGHT_OF, 500001);
        rlp_2.addRule(RelativeLayout.CENTER_VERTICAL);
        loadArea.addView(text, rlp_2);

        leftLayout = new RelativeLayout(context);
        leftLayout.setId(100001);
        // Each cap is 24 by 72 scaled units, pinned to its side of btnArea.
        LayoutParams leftLayoutLp = new LayoutParams(Util.getScreenPixels(context, 24), Util.getScreenPixels(context, 72));
        leftLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnArea.addView(leftLayout, leftLayoutLp);

        rightLayout = new RelativeLayout(context);
        rightLayout.setId(100002);
        LayoutParams rightLayoutLp = new LayoutParams(Util.getScreenPixels(context, 24), Util.getScreenPixels(context, 72));
        rightLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnArea.addView(rightLayout, rightLayoutLp);

        textView = new TextView(context);
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER);
        textView.setText("");

        // Stretched between the caps by the LEFT_OF and RIGHT_OF rules on ids 100002 and 100001,
        // so the center image fills whatever width is left.
        LayoutParams layoutParams_text = new LayoutParams(LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 72));
        layoutParams_text.addRule(RelativeLayout.LEFT_OF, 100002);
        layoutParams_text.addRule(RelativeLayout.RIGHT_OF, 100001);
        btnArea.addView(textView, layoutParams_text);

        // ACTION_DOWN shows all three pressed pieces, and ACTION_UP or ACTION_CANCEL restores the
        // normal ones. Returning false does not consume the event, so btnArea's own touch handling
        // runs afterwards.
        btnArea.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                L.v("offer", event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setClickBackground();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        setNormalBackground();
                        break;
                    case MotionEvent.ACTION_UP:
                        setNormalBackground();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            // Sets the same three normal images as setNormalBackground each time the view's size
            // changes, then lets RelativeLayout handle the change.
            leftLayout.setBackgroundDrawable(btnBgL);
            rightLayout.setBackgroundDrawable(btnBgR);
            textView.setBackgroundDrawable(btnBgC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setNormalBackground() {
        try {
            leftLayout.setBackgroundDrawable(btnBgL);
            rightLayout.setBackgroundDrawable(btnBgR);
            textView.setBackgroundDrawable(btnBgC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setClickBackground() {
        try {
            leftLayout.setBackgroundDrawable(btnBgClickL);
            rightLayout.setBackgroundDrawable(btnBgClickR);
            textView.setBackgroundDrawable(btnBgClickC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setText(CharSequence chars) {
        // A null argument is ignored, so the previous label stays.
        if (textView != null && chars != null) {
            textView.setText(chars);
        }
    }

    public void setTextSize(float size) {
        if (textView != null) {
            textView.setTextSize(size);
        }
    }

    public void setTextColor(int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public void load() {
        // INVISIBLE rather than GONE keeps btnArea's size, so the footer does not collapse while
        // loading.
        btnArea.setVisibility(View.INVISIBLE);
        loadArea.setVisibility(View.VISIBLE);
    }

    public void complete() {
        btnArea.setVisibility(View.VISIBLE);
        loadArea.setVisibility(View.INVISIBLE);
    }
}
