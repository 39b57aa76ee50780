package us.zoom.uicommon.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view that title bars show their title in.
 */
public class ZMDynTextSizeTextView extends TextView {
    /**
     * Only the two-argument constructor exists, the one XML inflation calls.
     */
    public ZMDynTextSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
