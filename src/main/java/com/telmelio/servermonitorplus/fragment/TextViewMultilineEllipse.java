package com.telmelio.servermonitorplus.fragment;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that shows at most its max lines. When the text needs more, the last shown line ends
 * with the ellipsis string followed by the "more" string, optionally pushed to the right edge.
 */
public class TextViewMultilineEllipse extends AppCompatTextView {

    private String mEllipsis = "...";
    private String mEllipsisMore = "";
    private boolean mRightAlignEllipsizeMoreString;
    /**
     * The text as last set by a caller; what is shown may be a cut copy of it. It has no
     * initializer because the TextView constructor already sets the text through setText.
     */
    private CharSequence mFullText;
    private boolean mIsCutting;

    public TextViewMultilineEllipse(Context context) {
        super(context);
    }

    public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEllipsis(String ellipsis) {
        mEllipsis = ellipsis;
        requestLayout();
    }

    public void setEllipsisMore(String ellipsisMore) {
        mEllipsisMore = ellipsisMore;
        requestLayout();
    }

    public void setRightAlignEllipsizeMoreString(boolean rightAlign) {
        mRightAlignEllipsizeMoreString = rightAlign;
        requestLayout();
    }

    /**
     * The size is in pixels.
     */
    public void setTextSize(int px) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!mIsCutting) {
            mFullText = text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int maxLines = getMaxLines();
        if (mFullText == null || width <= 0 || maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            return;
        }
        // Always cut from the full text, so a wider view or a smaller font shows more of it again.
        CharSequence shown = cutText(width, maxLines);
        if (!TextUtils.equals(shown, getText())) {
            mIsCutting = true;
            setText(shown);
            mIsCutting = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private CharSequence cutText(int width, int maxLines) {
        StaticLayout fullLayout = makeLayout(mFullText, width);
        if (fullLayout.getLineCount() <= maxLines) {
            return mFullText;
        }
        // Characters are dropped from the end of the last shown line until the text and its ending
        // fit in maxLines.
        int end = fullLayout.getLineEnd(maxLines - 1);
        while (end > 0) {
            CharSequence head = TextUtils.concat(mFullText.subSequence(0, end), mEllipsis);
            StaticLayout cutLayout = makeLayout(TextUtils.concat(head, mEllipsisMore), width);
            if (cutLayout.getLineCount() <= maxLines) {
                if (mRightAlignEllipsizeMoreString && mEllipsisMore.length() > 0) {
                    // Spaces fill the room left on the last line, so the "more" string ends at the
                    // right edge.
                    float room = width - cutLayout.getLineWidth(cutLayout.getLineCount() - 1);
                    int spaces = (int) (room / getPaint().measureText(" "));
                    StringBuilder gap = new StringBuilder();
                    for (int i = 0; i < spaces; i++) {
                        gap.append(' ');
                    }
                    return TextUtils.concat(head, gap, mEllipsisMore);
                }
                return TextUtils.concat(head, mEllipsisMore);
            }
            end--;
        }
        return TextUtils.concat(mEllipsis, mEllipsisMore);
    }

    private StaticLayout makeLayout(CharSequence text, int width) {
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
