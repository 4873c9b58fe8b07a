// Stand-in for FancyButton (com.github.medyo:fancybuttons, not served): a plain AppCompat button,
// usable in layout XML with android:text, with its icon on the left.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FancyButton extends AppCompatButton {
    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(int resourceId) {
        setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
    }
}
