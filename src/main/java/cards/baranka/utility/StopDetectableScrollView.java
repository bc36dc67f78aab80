package cards.baranka.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling content of the pull-to-refresh lists.
 */
public class StopDetectableScrollView extends ScrollView {
    public StopDetectableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
