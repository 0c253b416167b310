/*
 * EditText that shows emotion tags, meaning the keys of EmotionUtils' EMOTION_XHTML_MAP, as inline
 * ImageSpan icons WIDTH by HEIGHT pixels in size. replace finds any known tag with a regex built
 * from those keys and puts a drawable span over each match, while the tag characters stay in the
 * text. Pasting and insertIcon both splice new text over the current selection, pass the result
 * through replace, set the whole text again and move the cursor to just after the inserted part.
 * clearEmotion instead removes the tags from a plain string.
 */
package com.evlevo.m6park.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.utils.EmotionUtils;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionEditText extends EditText {

	int WIDTH = 22;
	/**
	 * HEIGHT is static, so each new instance's constructor overwrites it with its own pixel width,
	 * and every instance shares the last value.
	 */
	public static int HEIGHT = 22;
	private Context mContext;

	private boolean isEmotionInsert = false;
	private String lastCharSequence = "";

	public EmotionEditText(Context context) {
		this(context, null);
	}

	/**
	 * Both constructors come here, which sets mContext and converts WIDTH from dp to pixels.
	 */
	public EmotionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		WIDTH = (int) ResourceImageGetter.getDimension(context,
				TypedValue.COMPLEX_UNIT_DIP, WIDTH);
		HEIGHT = WIDTH;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Builds an alternation of the form (\Q…\E|\Q…\E) from the map keys, where Pattern.quote keeps
	 * any regex characters in a tag literal. The trailing | is overwritten by the closing
	 * parenthesis. With an empty map the opening parenthesis itself is replaced, so compiling
	 * fails and callers return their input through their catch blocks.
	 */
	private static Pattern buildPattern(Context context) {
		// Build a Pattern object which matches any of the
		// emotion String in emotions.
		Map<String, String> EMOTION_XHTML_MAP = EmotionUtils
				.getInstance(context).EMOTION_XHTML_MAP;
		Set<String> set = EMOTION_XHTML_MAP.keySet();
		final int setSize = set.size();
		StringBuilder patternBuilder = new StringBuilder(setSize * 3);

		patternBuilder.append('(');
		for (String s : set) {
			patternBuilder.append(Pattern.quote(s)).append('|');
		}
		patternBuilder.replace(patternBuilder.length() - 1,
				patternBuilder.length(), ")");
		return Pattern.compile(patternBuilder.toString());
	}

	/**
	 * Looks up the drawable id for the tag in EMOTION_XHTML_MAP_ID and bounds the drawable to
	 * WIDTH by HEIGHT. A tag missing from that map makes the unboxing throw, and replace catches
	 * that.
	 */
	public ImageSpan getLocalEmotionImageSpan(String tag) {
		Drawable d = mContext.getResources().getDrawable(
				EmotionUtils.getInstance(mContext).EMOTION_XHTML_MAP_ID
						.get(tag));
		d.setBounds(0, 0, WIDTH, HEIGHT);
		return new ImageSpan(d);
	}

	public CharSequence replace(CharSequence text) {
		try {
			// A CharSequence that is not a String fails this cast and comes back unchanged through
			// the catch. Text without '[' is returned as it is, without building the pattern,
			// which is otherwise rebuilt on every call.
			String string = (String) text;
			if (string.contains("[")) {

				SpannableString builder = new SpannableString(text);
				Pattern pattern = buildPattern(mContext);
				int length = text.length();
				Matcher matcher = pattern.matcher(text);
				while (matcher.find()) {
					ImageSpan span = getLocalEmotionImageSpan(matcher.group());
					// Spans are set only inside the original length, so each span covers exactly
					// the matched tag characters.
					if (matcher.start() < length && matcher.end() <= length)
						builder.setSpan(span, matcher.start(), matcher.end(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return builder;
			} else {
				return text;
			}
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * Each match's text is removed everywhere in the string with String.replace. The matcher still
	 * scans the original, so a repeated tag is simply replaced again with no further effect. A
	 * null string or context, or any exception, returns the string as far as it has been
	 * processed.
	 */
	public static String clearEmotion(Context context, String string) {
		if (string == null || context == null)
			return string;
		try {
			if (string.contains("[")) {
				Pattern pattern = buildPattern(context);
				int length = string.length();
				Matcher matcher = pattern.matcher(string);
				while (matcher.find()) {
					String emName = matcher.group();
					COM.LOGE("", " matcher.start:" + matcher.start()
							+ " matcher.end:" + matcher.end()
							+ "matcher.group:" + matcher.group() + " length:"
							+ length);
					string = string.replace(emName, "");
				}
			}
		} catch (Exception e) {
			return string;
		}
		return string;
	}

	// override the method to paste the clipboard text with emotion tags shown as images

	public boolean onTextContextMenuItem(int id) {

		boolean consumed = false;

		// Only paste is handled here, and other items go to EditText. For example, text "abcd"
		// with selection 1 to 3 and clip "XY" becomes "aXYd" with the cursor at 3, and then tags
		// become icons.
		if (id == android.R.id.paste) {

			ClipboardManager clip = (ClipboardManager) getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);

			CharSequence content = clip.getText();

			// With nothing on the clipboard, the method returns false without calling the
			// superclass.
			if (content == null)

				return consumed;

			else {

				try {

					Editable edit = this.getText();

					String stredit = "";

					if (edit != null) {

						stredit = this.getText().toString();

					}

					int start = this.getSelectionStart();

					int end = this.getSelectionEnd();

					int pasteStart = 0, pasteEnd = 0;

					if (end >= start)

						pasteEnd = start + (end - start);

					else

						pasteEnd = start;

					pasteStart = start;

					CharSequence cs = "";

					// With the cursor at 0, the clip is put in front of the text and the cursor
					// lands right after it.
					if (start == 0 && end == 0) {

						cs = content + stredit;

						pasteStart = content.length();

					} else if (start >= 0 && end >= 0) {

						pasteStart = start + content.length();

						stredit = stredit.substring(0, start) + content
								+ stredit.substring(end);

						cs = stredit;

					}

					cs = replace(cs);

					this.setText(cs);

					this.setSelection(pasteStart);

				} catch (IndexOutOfBoundsException e) {

					e.printStackTrace();

				}

				consumed = true;

			}

		} else {

			consumed = super.onTextContextMenuItem(id);

		}

		return consumed;

	}

	public void insertIcon(String emotionString, int resImageId, int length_max) {

		if (emotionString == null) {
			return;
		}

		String currentString = this.getText().toString();
		int lenEmotion = (emotionString == null) ? 0 : emotionString.length();

		int start = this.getSelectionStart();

		int end = this.getSelectionEnd();

		int pasteStart = 0, pasteEnd = 0;

		if (end >= start) {
			pasteEnd = start + (end - start);
			pasteStart = start;
		} else {
			pasteEnd = start;
			pasteStart = start;

		}
// The insert is refused when the new length would reach length_max. For example, 10 characters
// plus a 4-character tag with an empty selection and length_max 14 gives 10 + 4 - 0 = 14, which is
// not below 14, so nothing is inserted.
if(currentString == null || currentString.length() + lenEmotion - (pasteEnd-pasteStart) >= length_max){
			return;
		}
		COM.LOGE("", " currentString.len:" + currentString.length()
				+ " emotionString:" + emotionString);
		if (currentString != null) {
			CharSequence cs = "";

			// With the cursor at 0, the tag is put in front of the text and the cursor goes right
			// after it; otherwise the tag replaces the selection.
			if (start == 0 && end == 0) {

				cs = emotionString + currentString;
				cs = replace(cs);
				pasteStart = emotionString.length();

			} else if (start >= 0 && end >= 0) {

				pasteStart = start + emotionString.length();

				currentString = currentString.substring(0, start)
						+ emotionString + currentString.substring(end);

				cs = currentString;
				cs = replace(cs);
			}
			isEmotionInsert = true;
			try {
				this.setText(cs);
				this.setSelection(pasteStart);
			} catch (IndexOutOfBoundsException e) {

				e.printStackTrace();
			}
		}

	}

}
