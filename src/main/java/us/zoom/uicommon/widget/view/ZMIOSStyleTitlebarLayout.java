package us.zoom.uicommon.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A title bar laid out as on iOS: back control, centred title, controls on the right.
 */
public class ZMIOSStyleTitlebarLayout extends LinearLayout {
    /**
     * Only the two-argument constructor exists, which XML inflation calls.
     */
    public ZMIOSStyleTitlebarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
