/*
 * Builds in code a detail screen with two parts. At the top is a themed title bar holding a back
 * button, a centered title and a score. Below it is a scrolling body with an icon, a bold name
 * line, a grey second line, a wide MyButton, a description and a gallery strip that starts hidden.
 * The constructor creates and nests every view once and keeps references in fields, several of
 * them public. refreshTitle reads the title, score label, theme and score visibility from Config
 * and ScoreManager. showGallery and hideGallery toggle the bottom strip, and refreshDownloadBtn
 * forwards state to the button. All images are read as classpath streams under
 * /net/bradavo/show/assets.
 */
package net.bradavo.show;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

import net.bradavo.show.util.Util;

/**
 * Root is a RelativeLayout so the title bar can be pinned to the top and the content placed below
 * it by id.
 */
public class MainLoadCavasDetailView extends RelativeLayout {

    /**
     * Kept for refreshTitle, which builds Config and ScoreManager from it and scales the span
     * sizes with it.
     */
    Context context;
    ImageView iconImage;
    TextView appNameText;
    TextView scorePayText;
    /**
     * Receives the spanned "score label" text from refreshTitle, which also resets its visibility
     * on every call.
     */
    public TextView scoreText;
    public TextView titleText;
    public Button backBtn;

    /**
     * Within this class, after construction, it is changed only through refreshDownloadBtn.
     */
    MyButton downloadBtn;
    TextView descText;
    Gallery gallery;
    /**
     * Title bar whose background image refreshTitle replaces according to the cs theme value.
     */
    RelativeLayout topLayout;
    /**
     * Holds the divider lines and the gallery, and is the view that showGallery and hideGallery
     * toggle.
     */
    LinearLayout contentBottomLayout;
    LinearLayout iconLinear;

    public MainLoadCavasDetailView(Context context) {
        super(context);
        this.context = context;

        topLayout = new RelativeLayout(context);
        // Left padding is 2 and right padding is 10, both passed through Util.getScreenPixels; top
        // and bottom are 0.
        topLayout.setPadding(Util.getScreenPixels(this.context, 2), 0,
                Util.getScreenPixels(this.context, 10), 0);
        // Id 100001 is the anchor for the BELOW rule added to contentParam further down. iconImage
        // reuses the number inside appLogoText, but RelativeLayout resolves ids among its own
        // children, so the two do not clash.
        topLayout.setId(100001);

        // Orange is the starting background; refreshTitle swaps it when cs names another theme.
        Drawable titleBg = new BitmapDrawable(this.getClass()
                .getResourceAsStream("/net/bradavo/show/assets/title_bg_orange.png"));
        topLayout.setBackgroundDrawable(titleBg);
        // Full width and 50 scaled units tall, pinned to the top edge of this view.
        LayoutParams topLayoutParams = new LayoutParams(
                LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 50));
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        addView(topLayout, topLayoutParams);

        backBtn = new Button(context);
        backBtn.setTextColor(Color.parseColor("#BBBBBB"));
        backBtn.setGravity(Gravity.CENTER);
        backBtn.setId(200001);
        // Text stays empty; the normal and pressed images give the button its look.
        backBtn.setText("");
        InputStream backNormalStream = this.getClass().getResourceAsStream("/net/bradavo/show/assets/back_normal.png");
        // Declared final so the anonymous touch listener below can swap between the two images.
        final BitmapDrawable backNormal = new BitmapDrawable(backNormalStream);
        InputStream backClickStream = this.getClass().getResourceAsStream("/net/bradavo/show/assets/back_click.png");
        final BitmapDrawable backClick = new BitmapDrawable(backClickStream);
        backBtn.setBackgroundDrawable(backNormal);
        // ACTION_DOWN shows the pressed image, and ACTION_UP or ACTION_CANCEL restores the normal
        // one. Other actions such as ACTION_MOVE leave the current image in place. Returning false
        // leaves the event unconsumed, so the Button's own touch handling and any click listener
        // set on backBtn still run.
        backBtn.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        backBtn.setBackgroundDrawable(backClick);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        backBtn.setBackgroundDrawable(backNormal);
                        break;
                    case MotionEvent.ACTION_UP:
                        backBtn.setBackgroundDrawable(backNormal);
                        break;
                }
                return false;
            }
        });
        // At 75 by 80 scaled units the button is taller than the 50-unit bar, and CENTER_VERTICAL
        // centers it on the bar's middle.
        LayoutParams layoutParams_tt = new LayoutParams(
                Util.getScreenPixels(context, 75),
                Util.getScreenPixels(context, 80));
        layoutParams_tt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams_tt.addRule(RelativeLayout.CENTER_VERTICAL);
        topLayout.addView(backBtn, layoutParams_tt);


        // 得分
        scoreText = new TextView(context);
        // The 16 here is the default. Once refreshTitle runs, its two AbsoluteSizeSpans set the
        // size for every character in the text.
        scoreText.setTextSize(16);
        scoreText.setTextColor(Color.WHITE);
        scoreText.setGravity(Gravity.CENTER);
        scoreText.setId(200002);
        scoreText.setText("");

        RelativeLayout.LayoutParams layoutParams_sc = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                Util.getScreenPixels(context, 40));
        // Pinned to the right edge with a 40-unit height and a width that follows its text.
        layoutParams_sc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams_sc.addRule(RelativeLayout.CENTER_VERTICAL);
        topLayout.addView(scoreText, layoutParams_sc);
        // 标题
        RelativeLayout.LayoutParams layoutParams_t = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                Util.getScreenPixels(context, 40));

        // Added last and as wide as the bar, with gravity CENTER, so the title stays centered in
        // the whole bar whatever the widths of the back button and score.
        titleText = new TextView(context);
        titleText.setTextColor(0xffeeeeee);
        titleText.setTextSize(18);
        titleText.setGravity(Gravity.CENTER);
        titleText.setId(200003);
        titleText.setText("");
        layoutParams_t.addRule(RelativeLayout.CENTER_IN_PARENT);
        topLayout.addView(titleText, layoutParams_t);

        // Fills this view vertically: two 1-unit divider lines, then the ScrollView with the body.
        LinearLayout mainContent = new LinearLayout(context);
        mainContent.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams contentParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(mainContent, contentParam);

        // One params object serves several lines. Each LinearLayout.addView converts it into its
        // own LinearLayout params, so the children do not share a params instance.
        RelativeLayout.LayoutParams layoutParams_line = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 1));
        LinearLayout titleLine1 = new LinearLayout(context);
        titleLine1.setBackgroundColor(0xffaaaaaa);
        RelativeLayout titleLine2 = new RelativeLayout(context);
        titleLine2.setBackgroundColor(Color.LTGRAY);

        mainContent.addView(titleLine1, layoutParams_line);
        mainContent.addView(titleLine2, layoutParams_line);

        final ScrollView mainLayout = new ScrollView(context);
        mainLayout.setBackgroundColor(0xffeeeeee);
        mainLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mainLayout.onTouchEvent(event);
                return false;
            }
        });
        // contentParam is the same object mainContent was added with. This BELOW rule is therefore
        // what places mainContent under the title bar; without it the body would start at the top
        // and lie under the bar.
        contentParam.addRule(RelativeLayout.BELOW, 100001);
        mainContent.addView(mainLayout, contentParam);

        LinearLayout mainContentLayout = new LinearLayout(context);
        mainContentLayout.setOrientation(LinearLayout.VERTICAL);
        contentParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // A ScrollView takes a single child, so everything that scrolls goes into
        // mainContentLayout.
        mainLayout.addView(mainContentLayout, contentParam);


        // 主体内容
        LinearLayout contentTopLayout = new LinearLayout(context);
        contentTopLayout.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding passes through Util.getScreenPixels, while the vertical 5 is in raw
        // pixels.
        contentTopLayout.setPadding(Util.getScreenPixels(context, 10), 5, Util.getScreenPixels(context, 10), 5);

        contentBottomLayout = new LinearLayout(context);
        contentBottomLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        // Top part (icon row, button, description) comes first, then the hidden gallery part.
        mainContentLayout.addView(contentTopLayout, layoutParams);
        mainContentLayout.addView(contentBottomLayout, layoutParams);

        RelativeLayout appLogoText = new RelativeLayout(context);
        appLogoText.setPadding(Util.getScreenPixels(context, 0), Util
                .getScreenPixels(context, 0), Util.getScreenPixels(context,
                0), Util.getScreenPixels(context, 0));
        RelativeLayout.LayoutParams layoutParams_a = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // These 5-pixel margins are raw pixels and are not scaled.
        layoutParams_a.topMargin = 5;
        layoutParams_a.bottomMargin = 5;

        LinearLayout buttonLine = new LinearLayout(context);
        buttonLine.setBackgroundColor(0xffbbbbbb);
        RelativeLayout.LayoutParams layoutParams_gray = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 5));

        RelativeLayout.LayoutParams layoutParams_p = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 10));
        LinearLayout topSpacer = new LinearLayout(context);
        topSpacer.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout iconSpacer = new LinearLayout(context);
        iconSpacer.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setPadding(Util.getScreenPixels(context, 0), Util.getScreenPixels(context, 3),
                Util.getScreenPixels(context, 0), 0);
        LinearLayout descLayout = new LinearLayout(context);
        descLayout.setPadding(Util.getScreenPixels(context, 5), 0, Util.getScreenPixels(context, 5),
                Util.getScreenPixels(context, 5));

        // Stacking order from top to bottom: 5-unit spacer, icon row, 10-unit spacer, 1-unit grey
        // line, button row, description.
        contentTopLayout.addView(topSpacer, layoutParams_gray);
        contentTopLayout.addView(appLogoText, layoutParams_a);
        contentTopLayout.addView(iconSpacer, layoutParams_p);
        contentTopLayout.addView(buttonLine, layoutParams_line);
        contentTopLayout.addView(buttonLayout, layoutParams_a);
        contentTopLayout.addView(descLayout, layoutParams_a);

        iconImage = new ImageView(context);
        // The RIGHT_OF rule on the name column below uses this id.
        iconImage.setId(100001);

        // Icon is a 55 by 55 scaled square, vertically centered in the row.
        RelativeLayout.LayoutParams layoutParams_image = new RelativeLayout.LayoutParams(
                Util.getScreenPixels(context, 55),
                Util.getScreenPixels(context, 55));
        layoutParams_image.addRule(RelativeLayout.ALIGN_LEFT);
        layoutParams_image.addRule(RelativeLayout.CENTER_VERTICAL);

        appLogoText.addView(iconImage, layoutParams_image);

        LinearLayout appNameAndScoreText = new LinearLayout(context);
        appNameAndScoreText.setPadding(Util.getScreenPixels(context, 8), Util
                .getScreenPixels(context, 5), Util.getScreenPixels(context, 5),
                Util.getScreenPixels(context, 0));
        appNameAndScoreText.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams_aName = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Puts the name and second-line column to the right of the icon, 5 raw pixels away.
        layoutParams_aName.addRule(RelativeLayout.RIGHT_OF, 100001);
        layoutParams_aName.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams_aName.leftMargin = 5;
        appLogoText.addView(appNameAndScoreText, layoutParams_aName);

        appNameText = new TextView(context);
        appNameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        appNameText.setTextSize(17);
        appNameText.setTextColor(Color.BLACK);
        appNameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        appNameText.setText("");

        RelativeLayout.LayoutParams layoutParams_aName_s = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        appNameAndScoreText.addView(appNameText, layoutParams_aName_s);

        scorePayText = new TextView(context);
        // Kept to a single line so a long value cannot make the icon row taller.
        scorePayText.setSingleLine();
        scorePayText.setTextSize(14);
        scorePayText.setTextColor(Color.GRAY);
        scorePayText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        scorePayText.setText("");

        RelativeLayout.LayoutParams layoutParams_aScore = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        appNameAndScoreText.addView(scorePayText, layoutParams_aScore);

        downloadBtn = new MyButton(context);
        downloadBtn.setText("");
        downloadBtn.setTextColor(Color.WHITE);
        downloadBtn.setTextSize(17);
        RelativeLayout.LayoutParams layoutParams_btn = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Fills the row width; its look depends on MyButton.refreshBackground, reached through
        // refreshDownloadBtn.
        buttonLayout.addView(downloadBtn, layoutParams_btn);

        descText = new TextView(context);
        descText.setTextSize(16);
        descText.setTextColor(Color.GRAY);
        descText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        descText.setText("");
        RelativeLayout.LayoutParams layoutParams_desc = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        descLayout.addView(descText, layoutParams_desc);

        // The grey background matches gallWin so the strip and its padding read as one band.
        gallery = new Gallery(context);
        gallery.setBackgroundColor(0xffaaaaaa);
        gallery.setGravity(Gravity.CENTER);
        gallery.setSpacing(0);
        gallery.setPadding(Util.getScreenPixels(
                context, 0), Util.getScreenPixels(context, 0), Util
                .getScreenPixels(context, 0), Util.getScreenPixels(context,
                0));

        LinearLayout line0 = new LinearLayout(context);
        line0.setBackgroundColor(Color.LTGRAY);
        LinearLayout line1 = new LinearLayout(context);
        line1.setBackgroundColor(0xff777777);
        LinearLayout line2 = new LinearLayout(context);
        line2.setBackgroundColor(0xff999999);

        // Three 2-pixel lines in different greys form a shaded edge above the gallery band.
        contentBottomLayout.addView(line0, new LayoutParams(LayoutParams.FILL_PARENT, 2));
        contentBottomLayout.addView(line1, new LayoutParams(LayoutParams.FILL_PARENT, 2));
        contentBottomLayout.addView(line2, new LayoutParams(LayoutParams.FILL_PARENT, 2));

        // Adds 5 scaled units of the same grey above and below the gallery.
        LinearLayout gallWin = new LinearLayout(context);
        gallWin.setBackgroundColor(0xffaaaaaa);
        gallWin.setPadding(Util.getScreenPixels(context, 0), Util.getScreenPixels(context, 5),
                Util.getScreenPixels(context, 0), Util.getScreenPixels(context, 5));
        gallWin.setGravity(Gravity.CENTER);

        gallWin.addView(gallery, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        contentBottomLayout.addView(gallWin, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        // Starts GONE, so the body takes no space for the gallery until showGallery is called.
        contentBottomLayout.setVisibility(View.GONE);
    }

    //显示广告展示图
    public void showGallery() {
        // VISIBLE brings back the divider lines and gallery, and the ScrollView content grows to
        // include them.
        contentBottomLayout.setVisibility(View.VISIBLE);
    }

    //隐藏广告展示图
    public void hideGallery() {
        // GONE, not INVISIBLE, so the scrollable height shrinks again.
        contentBottomLayout.setVisibility(View.GONE);
    }

    //刷新标题栏文字、得分与背景主题
    public void refreshTitle() {

        // Reads Config anew on each call, using the keys tit, sn, cs and ss.
        Config config = new Config(context);
        titleText.setText(config.getString("tit"));
        int sc = new ScoreManager(context).getScore();
        String sn = config.getString("sn");
        // For example, a score of 120 with an sn of "pts" gives "120 pts".
        String scoreTitle = sc + " " + sn;
        Spannable WordtoSpan = new SpannableString(scoreTitle);
        // AbsoluteSizeSpan's int constructor takes pixels, so scaled values are passed. In the
        // example, characters 0 to 3 ("120") get the 16-unit size.
        WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(
                context, 16)), 0, (sc + "").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The rest, from index 3 to 7 (" pts" including the space), gets the smaller 12-unit size.
        WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(
                context, 12)), (sc + "").length(), scoreTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        scoreText.setText(WordtoSpan);

        int style = config.getInt("cs");
        // A cs value that matches none of the cases leaves the current background and text colors
        // unchanged.
        switch (style) {
            case MainLoadCavasManager.OFFER_TITLE_THEME_ORANGE: {
                Drawable titleBg = new BitmapDrawable(this.getClass()
                        .getResourceAsStream("/net/bradavo/show/assets/title_bg_orange.png"));
                topLayout.setBackgroundDrawable(titleBg);
                titleText.setTextColor(Color.WHITE);
                scoreText.setTextColor(Color.WHITE);
            }
            break;
            // Yellow and gray use black text on their lighter images; the other themes use white.
            case MainLoadCavasManager.OFFER_TITLE_THEME_YELLOW: {
                Drawable titleBg = new BitmapDrawable(this.getClass()
                        .getResourceAsStream("/net/bradavo/show/assets/title_bg_yellow.png"));
                topLayout.setBackgroundDrawable(titleBg);
                titleText.setTextColor(Color.BLACK);
                scoreText.setTextColor(Color.BLACK);
            }
            break;
            case MainLoadCavasManager.OFFER_TITLE_THEME_GREEN: {
                Drawable titleBg = new BitmapDrawable(this.getClass()
                        .getResourceAsStream("/net/bradavo/show/assets/title_bg_green.png"));
                topLayout.setBackgroundDrawable(titleBg);
                titleText.setTextColor(Color.WHITE);
                scoreText.setTextColor(Color.WHITE);
            }
            break;
            case MainLoadCavasManager.OFFER_TITLE_THEME_BLUE: {
                Drawable titleBg = new BitmapDrawable(this.getClass()
                        .getResourceAsStream("/net/bradavo/show/assets/title_bg_blue.png"));
                topLayout.setBackgroundDrawable(titleBg);
                titleText.setTextColor(Color.WHITE);
                scoreText.setTextColor(Color.WHITE);
            }
            break;
            case MainLoadCavasManager.OFFER_TITLE_THEME_BLACK: {
                Drawable titleBg = new BitmapDrawable(this.getClass()
                        .getResourceAsStream("/net/bradavo/show/assets/title_bg_black.png"));
                topLayout.setBackgroundDrawable(titleBg);
                titleText.setTextColor(Color.WHITE);
                scoreText.setTextColor(Color.WHITE);
            }
            break;
            case MainLoadCavasManager.OFFER_TITLE_THEME_GRAY: {
                Drawable titleBg = new BitmapDrawable(this.getClass()
                        .getResourceAsStream("/net/bradavo/show/assets/title_bg_gray.png"));
                topLayout.setBackgroundDrawable(titleBg);
                titleText.setTextColor(Color.BLACK);
                scoreText.setTextColor(Color.BLACK);
            }
            break;
        }

        // Both conditions must hold. INVISIBLE keeps the score's space in the bar instead of
        // removing it.
        if(config.getInt("ss")==1&&MainLoadCavasManager.scoreVisibile) {
            scoreText.setVisibility(View.VISIBLE);
        }else{
            scoreText.setVisibility(View.INVISIBLE);
        }
    }

    //刷新下载按钮背景
    public void refreshDownloadBtn(int action, int asize) {
        // Passes both values unchanged to MyButton.refreshBackground.
        downloadBtn.refreshBackground(action, asize);
    }
}
