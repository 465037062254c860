// Stand-in for the badge library (q.rorbin.badgeview), which no registry here serves: the members
// the app calls, drawing the badge text over its target view.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws the badge in the top end corner of its target, as the target's foreground.
 */
public class QBadgeView implements Badge {
    private final float density;
    private final float scaledDensity;
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float padding;
    private float offsetX;
    private float offsetY;
    private String badgeText;
    private View target;

    private final Drawable drawable = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            if (badgeText == null) return;
            float height = text.getTextSize() + 2 * padding;
            float width = Math.max(height, text.measureText(badgeText) + 2 * padding);
            if (badgeText.isEmpty()) width = height = text.getTextSize() / 2;
            float right = getBounds().right - offsetX;
            RectF rect = new RectF(right - width, getBounds().top + offsetY, right, getBounds().top + offsetY + height);
            canvas.drawRoundRect(rect, height / 2, height / 2, background);
            canvas.drawText(badgeText, rect.centerX(), rect.centerY() - (text.descent() + text.ascent()) / 2, text);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    public QBadgeView(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(0xFFFFFFFF);
        text.setTextSize(11 * scaledDensity);
        background.setColor(0xFFE84E40);
        padding = 4 * density;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? padding * density : padding;
        return update();
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        text.setTextSize(isSpValue ? size * scaledDensity : size);
        return update();
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        text.setColor(color);
        return update();
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        background.setColor(color);
        return update();
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        background.setShadowLayer(showShadow ? 2 * density : 0, 0, showShadow ? density : 0, 0x55000000);
        return update();
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? offsetX * density : offsetX;
        this.offsetY = isDpValue ? offsetY * density : offsetY;
        return update();
    }

    @Override
    public Badge bindTarget(View target) {
        this.target = target;
        // The badge is drawn by replacing the target's foreground drawable, which drops any
        // foreground the target had; the library instead lays its own badge view over the target.
        target.setForeground(drawable);
        return this;
    }

    @Override
    public Badge setBadgeText(String text) {
        badgeText = text;
        return update();
    }

    @Override
    public String getBadgeText() {
        return badgeText;
    }

    @Override
    public void hide(boolean animate) {
        // animate is ignored here, so the badge simply disappears, whereas the library can animate
        // the hiding.
        setBadgeText(null);
    }

    private Badge update() {
        if (target != null) target.invalidate();
        return this;
    }
}
