/*
 * Extends SpannableStringBuilder so that appended text can carry one or more spans covering
 * exactly that text. Every append, insert, delete and replace override returns this builder as a
 * StyledStringBuilder so calls can be chained. appendSpan and appendSpans read the length before
 * appending and span from there to the new length.
 */
package com.pf.common.android.spans;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public final class StyledStringBuilder extends SpannableStringBuilder {
    /**
     * Pairs a span object with its Spanned flags so appendSpans can apply several spans, each with
     * its own flags, in one call.
     */
    public static final class SpanSpec {
        private final Object span;
        private final int flags;

        public SpanSpec(final Object span) {
            // Exclusive-exclusive flags mean text later inserted at either edge of the range is
            // not covered by the span.
            this(span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public SpanSpec(final Object span, final int flags) {
            this.span = span;
            this.flags = flags;
        }
    }

    public StyledStringBuilder appendSpan(final CharSequence text, final Object span, final int flags) {
        // The start is read before appending, so if the builder holds "ab" and "cd" is appended,
        // the span covers 2 to 4.
        final int start = length();
        append(text);
        setSpan(span, start, length(), flags);
        return this;
    }

    public StyledStringBuilder appendSpans(final CharSequence text, final SpanSpec... spans) {
        final int start = length();
        append(text);
        final int end = length();
        // Every spec gets the same range; with no specs the text is appended without spans.
        for (final SpanSpec spanSpec : spans) {
            setSpan(spanSpec.span, start, end, spanSpec.flags);
        }
        return this;
    }

    // Just to return StyledStringBuilder

    @Override
    public SpannableStringBuilder append(final CharSequence text, final Object what, final int flags) {
        // Delegating to appendSpan makes this overload return this builder at run time, though its
        // declared type stays SpannableStringBuilder.
        return appendSpan(text, what, flags);
    }

    @Override
    public StyledStringBuilder append(final CharSequence text) {
        super.append(text);
        return this;
    }

    @Override
    public StyledStringBuilder append(final CharSequence text, final int start, final int end) {
        super.append(text, start, end);
        return this;
    }

    @Override
    public StyledStringBuilder append(final char text) {
        super.append(text);
        return this;
    }

    @Override
    public StyledStringBuilder insert(final int where, final CharSequence tb, final int start, final int end) {
        super.insert(where, tb, start, end);
        return this;
    }

    @Override
    public StyledStringBuilder insert(final int where, final CharSequence tb) {
        super.insert(where, tb);
        return this;
    }

    @Override
    public StyledStringBuilder delete(final int start, final int end) {
        super.delete(start, end);
        return this;
    }

    @Override
    public StyledStringBuilder replace(final int start, final int end, final CharSequence tb) {
        super.replace(start, end, tb);
        return this;
    }

    @Override
    public StyledStringBuilder replace(final int start, final int end, final CharSequence tb, final int tbstart, final int tbend) {
        super.replace(start, end, tb, tbstart, tbend);
        return this;
    }
}
