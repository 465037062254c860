// Stand-in for the badge library (q.rorbin.badgeview), which no registry here serves: the members
// the app calls, drawing the badge text over its target view.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge setBadgePadding(float padding, boolean isDpValue);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    Badge setShowShadow(boolean showShadow);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View target);

    /** null hides the badge; "" shows a dot. */
    Badge setBadgeText(String text);

    String getBadgeText();

    void hide(boolean animate);
}
