// Stands in for the intent-animation library (maes.tech.intentanim), not served here.
package maes.tech.intentanim;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the intent-animation library, which is not served here: plays the named slide
 * transition (stubs/res/anim) on the activity that was just started or finished.
 */
public class CustomIntent {

    public static void customType(Context context, String animType) {
        if (!(context instanceof Activity)) {
            return;
        }
        // Other names do nothing here; the library also offers fade, rotate and vertical slides.
        if ("left-to-right".equals(animType)) {
            ((Activity) context).overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
        } else if ("right-to-left".equals(animType)) {
            ((Activity) context).overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_exit);
        }
    }
}
