/*
 * Builds styled text by appending strings while spans open and close in stack order. pushSpan
 * records the current length as a span's start, popSpan attaches the latest pushed span from there
 * to the current end, and build closes any still open.
 */
package com.ixtavex.ypos.terminal.common.text;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayDeque;
import java.util.Deque;

public class SpannableTextBuilder {
    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private final Deque<SpanMark> spanStack = new ArrayDeque<>();

    /** The same as appendText. */
    public SpannableTextBuilder append(String text) {
        return appendText(text);
    }

    public SpannableTextBuilder appendText(String text) {
        this.text.append(text);
        return this;
    }

    public SpannableTextBuilder appendCharSequence(CharSequence text) {
        this.text.append(text);
        return this;
    }

    public SpannableTextBuilder pushSpan(Object span) {
        spanStack.addLast(new SpanMark(text.length(), span));
        return this;
    }

    public SpannableTextBuilder popSpan() {
        // Popping with no open span throws NoSuchElementException from the deque.
        SpanMark mark = spanStack.removeLast();
        // Example: push at length 3, append "abc", pop gives a span over 3 to 6;
        // INCLUSIVE_EXCLUSIVE lets text inserted at 3 join the span but not text at 6.
        text.setSpan(mark.span, mark.start, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return this;
    }

    /**
     * Returns the internal builder itself, so appending afterwards changes the returned text.
     */
    public SpannableStringBuilder build() {
        while (!spanStack.isEmpty()) {
            popSpan();
        }

        return text;
    }

    public boolean isEmpty() {
        return text.length() == 0;
    }

    public int length() {
        // Leaves open spans open, so later appends still fall inside them.
        return text.length();
    }

    private static final class SpanMark {
        final int start;
        final Object span;

        public SpanMark(int start, Object span) {
            this.start = start;
            this.span = span;
        }
    }
}
