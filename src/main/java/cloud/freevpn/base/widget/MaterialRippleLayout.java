/*
 * A FrameLayout with only the inflation constructor, so it can be declared in XML layouts; it adds
 * no behavior of its own.
 */
package cloud.freevpn.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialRippleLayout extends FrameLayout {

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
