// Stand-in for FancyButton (com.github.medyo:fancybuttons, not served): a plain AppCompat button,
// usable in layout XML with android:text; its font icon (a glyph) is only kept.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FancyButton extends AppCompatButton {
    public FancyButton(Context context) {
        super(context);
    }

    /**
     * Unlike the library, its fb_ layout attributes (fb_text and others) are ignored here.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String icon;

    public void setIconResource(String icon) {
        this.icon = icon;
    }
}
