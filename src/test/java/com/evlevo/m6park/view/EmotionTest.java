/*
 * Robolectric tests of the emotion feature. EmotionEditText shows inserted or pasted tags as
 * ImageSpans while its text keeps the tags. EmotionUtils turns tags into spans, plain words or
 * xhtml parts, and HtmlParser with ResourceImageGetter turns those parts back into spans or
 * returns null for malformed markup. The panel from EmotionListController reports taps to a
 * listener and turns pages on swipes. The helper images() writes each span out as text, so one
 * string comparison checks positions and drawables together; swipe() and darkDots() drive and read
 * the pager.
 */
package com.evlevo.m6park.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlevo.m6park.R;
import com.evlevo.m6park.utils.EmotionUtils;
import com.evlevo.m6park.xhtmlparser.HtmlParser;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Emotions: tags shown as images in the editor and back, the xhtml form, and the paged panel. */
@RunWith(RobolectricTestRunner.class)
public class EmotionTest {

    /**
     * The application every view, the clipboard and EmotionUtils are built from in these tests.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** "start-end:drawable" for each ImageSpan, in text order. */
    private static String images(CharSequence text) {
        Spanned s = (Spanned) text;
        StringBuilder b = new StringBuilder();
        // nextSpanTransition jumps to the next index where an ImageSpan starts or ends, so only
        // those indexes are visited; with no spans the loop stops after index 0, and an empty text
        // is never entered.
        for (int i = 0; i < s.length(); i = s.nextSpanTransition(i, s.length(), ImageSpan.class)) {
            for (ImageSpan span : s.getSpans(i, i + 1, ImageSpan.class)) {
                // getSpans over [i, i+1) also returns spans that began earlier and still cover i;
                // keeping only those that start at i lists each span once, e.g. "0-9:a 9-15:b".
                if (s.getSpanStart(span) == i) {
                    // Robolectric's drawable shadow records the resource id the drawable was
                    // loaded from, so it can be compared with R.drawable values.
                    b.append(i).append('-').append(s.getSpanEnd(span)).append(':')
                            .append(shadowOf(span.getDrawable()).getCreatedFromResId()).append(' ');
                }
            }
        }
        // The trim drops the trailing space; a text with no spans gives "".
        return b.toString().trim();
    }

    @Test
    public void tagsBecomeImagesInTheEditorAndComeBackAsText() {
        // An empty attribute set, as the two-argument constructor used by inflation expects.
        EmotionEditText edit = new EmotionEditText(ctx, Robolectric.buildAttributeSet().build());
        // The assertions below expect emo_1_smile and emo_2_hi, so the span's drawable follows the
        // tag and not this argument.
        edit.insertIcon("[1_smile]", R.drawable.emo_10_meng, 100);
        edit.insertIcon("[2_hi]", R.drawable.emo_10_meng, 100);
        assertEquals("[1_smile][2_hi]", edit.getText().toString());
        // "[1_smile]" is 9 characters, so its span covers 0-9; "[2_hi]" adds 6 more, covering
        // 9-15.
        assertEquals("0-9:" + R.drawable.emo_1_smile + " 9-15:" + R.drawable.emo_2_hi, images(edit.getText()));
        // 15 characters + 7 reach the limit of 22: nothing is inserted
        edit.insertIcon("[3_shy]", R.drawable.emo_10_meng, 22);
        assertEquals("[1_smile][2_hi]", edit.getText().toString());

        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setText("hi[2_hi]");
        // Clearing first leaves only the clipboard content in the field.
        edit.setText("");
        // Pasting through the context-menu handler also turns tags into images: "hi" takes 0-2 and
        // "[2_hi]" gets a span over 2-8.
        edit.onTextContextMenuItem(android.R.id.paste);
        assertEquals("hi[2_hi]", edit.getText().toString());
        assertEquals("2-8:" + R.drawable.emo_2_hi, images(edit.getText()));

        EmotionUtils utils = EmotionUtils.getInstance(ctx);
        // "[nope]" is not a known tag, so it stays plain text with no span, and "[1_smile]"
        // follows it at 6-15.
        assertEquals("6-15:" + R.drawable.emo_1_smile, images(utils.replace("[nope][1_smile]")));
        // The number and underscore before the name are dropped: "[1_smile]" becomes "[smile]".
        assertEquals("[smile] and [hi]", utils.replaceForChinese("[1_smile] and [2_hi]"));
        // Tags are removed outright: "a[1_smile] b[2_hi]" gives "a b".
        assertEquals("a b", EmotionEditText.clearEmotion(ctx, "a[1_smile] b[2_hi]"));
    }

    @Test
    public void xhtmlImgPartsBecomeImagesAndMalformedTextIsRefused() {
        HtmlParser parser = new HtmlParser(new ResourceImageGetter(ctx));
        // The xhtml part for a tag; its parsed text is "emo_1_smile", 11 characters, so after "hi
        // " the span covers 3-14.
        String smile = EmotionUtils.getInstance(ctx).EMOTION_XHTML_MAP.get("[1_smile]");
        // An img element whose text names no drawable keeps its text ("nothing") and gets no span.
        CharSequence text = parser.parseText("hi " + smile + "!<img>nothing</img>");
        assertEquals("hi emo_1_smile!nothing", text.toString());
        assertEquals("3-14:" + R.drawable.emo_1_smile, images(text));

        // Null is returned for an unclosed img, an element other than img, a nested img and a bare
        // ampersand.
        assertNull(parser.parseText("<img>emo_1_smile"));
        assertNull(parser.parseText("<b>emo_1_smile</b>"));
        assertNull(parser.parseText("<img><img>emo_1_smile</img></img>"));
        assertNull(parser.parseText("fish & chips"));
    }

    /**
     * Sends one touch per x value at y 30: DOWN first, UP last, MOVE between, with times spread
     * evenly over ms. With 4 values over 600 ms the events fall at 0, 200, 400 and 600 ms. At
     * least two values are needed, since the spacing divides by their count minus one.
     */
    private static void swipe(View view, long ms, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * ms / (xs.length - 1), action, xs[i], 30, 0);
            view.dispatchTouchEvent(e);
            // Returns the event to MotionEvent's pool once it has been dispatched.
            e.recycle();
        }
    }

    /** The indexes of the dark page dots. */
    private static String darkDots(LinearLayout dots) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // A dot counts as dark when its drawable was loaded from dot_dark; "0" means only the
            // first one is.
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.dot_dark) {
                b.append(i);
            }
        }
        return b.toString();
    }

    @Test
    public void thePanelTurnsPagesBySwipesAndMarksTheCurrentOne() {
        View panel = View.inflate(ctx, R.layout.emotion_list, null);
        // A one-element array lets the anonymous listener hand the tapped drawable id back to the
        // test.
        final int[] tapped = new int[1];
        new EmotionListController(ctx, panel).setListener(new EmotionListController.Listener() {
            public void onSend() {
            }
            public void onInsertEmotion(String emotion, int drawableId) {
                tapped[0] = drawableId;
            }
        });
        // Id 1 inside layoutEmotion0 is the first emotion, which the assertion shows is
        // emo_1_smile.
        panel.findViewById(R.id.layoutEmotion0).findViewById(1).performClick();
        assertEquals(R.drawable.emo_1_smile, tapped[0]);
        // Measuring at 320 wide with unbounded height, then laying out, gives the pages a real
        // size before any swipe.
        panel.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        panel.layout(0, 0, 320, panel.getMeasuredHeight());
        DragAbleLayout pages = (DragAbleLayout) panel.findViewById(R.id.emotion_container0);
        LinearLayout dots = (LinearLayout) panel.findViewById(R.id.layoutMarker0);
        // Four pages; before any swipe only the first dot is dark.
        assertEquals(4, pages.getChildCount());
        assertEquals("0", darkDots(dots));

        // 250 to 40 is a 210 px leftward drag over 600 ms: next page, dot 1.
        swipe(pages, 600, 250, 200, 40, 40);
        assertEquals("1", darkDots(dots));
        // a slow short drag falls back; a quick short one turns the page
        swipe(pages, 2000, 250, 200, 190, 190);
        // 250 to 190 moves only 60 px over 2000 ms, so the page stays.
        assertEquals("1", darkDots(dots));
        // 250 to 150 moves 100 px in 60 ms and turns to page 2.
        swipe(pages, 60, 250, 200, 170, 150);
        assertEquals("2", darkDots(dots));
        // A rightward drag from 40 to 300 goes back one page.
        swipe(pages, 600, 40, 100, 300, 300);
        assertEquals("1", darkDots(dots));
    }
}
