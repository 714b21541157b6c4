/*
 * Caps a text field at maxLength characters by working out how many characters of the incoming
 * edit still fit and trimming the insertion to that count. On overflow it shows a toast, which is
 * created once and then reused.
 */
package com.elmetra.qws.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import com.elmetra.submarine.R;

public class LengthInputFilter implements InputFilter {

    private Context context;
    private int maxLength;
    private String errorMessage;
    private Toast toast;

    public LengthInputFilter(Context context, int maxLength) {
        this(context, maxLength, null);
    }

    public LengthInputFilter(Context context, int maxLength, String errorMessage) {
        this.context = context;
        this.maxLength = maxLength;
        this.errorMessage = errorMessage;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        // Example: a field holds 8 chars with 2 selected for replacement and maxLength 10, so
        // resultLen is 6 and maxInputLen is 4; a 5-char paste keeps only its first 4.
        int originLen = dest.length();
        int selectedLen = (dend - dstart);
        int inputLen = (end - start);
        int resultLen = (originLen - selectedLen);
        int maxInputLen = maxLength - resultLen;
        if (maxInputLen < inputLen) {
            // The first overflow builds the toast; later overflows call show() on that cached
            // toast again.
            if (toast == null) {
                if (TextUtils.isEmpty(errorMessage)) {
                    toast = AppUtil.makeGeneralToast(context,
                            context.getString(R.string.error_input_upper_limit));
                } else {
                    toast = AppUtil.makeGeneralToast(context, errorMessage);
                }
            } else {
                toast.show();
            }
        }
        // Per the InputFilter contract, returning "" rejects the edit and returning null accepts
        // the source unchanged.
        if (maxInputLen <= 0)
            return "";
        if (maxInputLen >= inputLen)
            return null; // keep original

        // 截断点前一位是高位代理时, 不把代理对拆开
        int realEnd = start + maxInputLen;
        // Example: with one slot left and an emoji of two chars pasted, realEnd - 1 is the high
        // surrogate, so realEnd falls back to start and nothing is inserted.
        if (Character.isHighSurrogate(source.charAt(realEnd - 1))) {
            realEnd--;
            if (realEnd == start) {
                // 只剩一个孤立的高位代理, 不插入任何内容
                return "";
            }
        }
        return source.subSequence(start, realEnd);
    }
}
