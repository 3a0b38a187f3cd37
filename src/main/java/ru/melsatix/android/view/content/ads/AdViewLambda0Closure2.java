/*
 * A Runnable holding twelve values fixed at construction, which, when run, hands them with its
 * AdView$2 reference to that object's _lambda$run$0$AdView$2 method.
 */
package ru.melsatix.android.view.content.ads;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import ru.melsatix.android.view.tags.PreviewTextTag;

public final class AdViewLambda0Closure2 implements Runnable {
	public final SpannableStringBuilder spannable;
	public final int startIndex;
	public final TextView textView;
	public final SpannableStringBuilder spannableCopy;
	public final int endIndex;
	public final int spanStart;
	public final int spanEnd;
	public final int offset;
	public final int count;
	public final StringBuilder builder;
	public final TextView textView1;
	public final PreviewTextTag tag;
	public final AdView$2 outer;

	/**
	 * Parameters arrive in the order run passes them on, which differs from the field order; keep
	 * both in step when adding a value.
	 */
	public AdViewLambda0Closure2(AdView$2 outer,
			SpannableStringBuilder spannableStringBuilder,
			int startIndex,
			int endIndex, int spanStart, int spanEnd, int offset, SpannableStringBuilder spannableCopy,
			TextView textView,
			int count, StringBuilder builder,
			TextView textView1, PreviewTextTag tag) {
		this.outer = outer;
		this.spannable = spannableStringBuilder;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.spanStart = spanStart;
		this.spanEnd = spanEnd;
		this.offset = offset;
		this.spannableCopy = spannableCopy;
		this.textView = textView;
		this.count = count;
		this.builder = builder;
		this.textView1 = textView1;
		this.tag = tag;
	}

	@Override
	public final void run() {
		// No work happens here; the builders and views are shared references, so any change the
		// outer method makes to them is seen by whoever else holds them.
		outer._lambda$run$0$AdView$2(this.spannable, this.startIndex, this.endIndex, this.spanStart, this.spanEnd, this.offset, this.spannableCopy, this.textView, this.count, this.builder, this.textView1, this.tag);
	}
}
