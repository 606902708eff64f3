/*
 * Masks a password field by wrapping its text in a sequence that keeps the length but reports '*'
 * at every index, so both display and copy show stars.
 */
package com.zenrafen.widget;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Shows every character of a password field as '*'.
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
    private static AsteriskPasswordTransformationMethod sInstance;

    /**
     * One shared instance serves every field, since it holds no per-field state.
     */
    public static AsteriskPasswordTransformationMethod getInstance() {
        if (sInstance == null) {
            sInstance = new AsteriskPasswordTransformationMethod();
        }
        return sInstance;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskSequence(source);
    }

    private static class AsteriskSequence implements CharSequence {
        private final CharSequence mSource;

        AsteriskSequence(CharSequence source) {
            mSource = source;
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public int length() {
            // Read on each call, so the count follows edits to a mutable source.
            return mSource.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Wraps the source slice, so subSequence(2, 5) has 3 stars.
            return new AsteriskSequence(mSource.subSequence(start, end));
        }

        @Override
        public String toString() {
            // Built from the length alone, so "abc" gives "***" and never the real text.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length(); i++) sb.append('*');
            return sb.toString();
        }
    }
}
