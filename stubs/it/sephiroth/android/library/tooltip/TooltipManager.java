// Stand-in for the tooltip library (it.sephiroth.android.library.tooltip), outside code not served
// here: small working tooltips. One manager per activity; create(id) gives a Builder whose show()
// lays a TooltipView over the activity's content (android.R.id.content) at the anchor. A tooltip
// is removed by remove(id), by a touch outside it (close policy TouchOutside, once the activate
// delay has passed) or, with a duration > 0, after that many milliseconds.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class TooltipManager {

    public enum ClosePolicy {
        TouchOutside
    }

    public enum Gravity {
        BOTTOM
    }

    private static final WeakHashMap<Activity, TooltipManager> instances = new WeakHashMap<>();

    private final WeakReference<Activity> activity;
    private final SparseArray<TooltipView> shown = new SparseArray<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TooltipManager(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * The activity's manager, made on first use; null when there is no activity.
     */
    public static synchronized TooltipManager getInstance(Activity activity) {
        if (activity == null)
            return null;
        TooltipManager manager = instances.get(activity);
        if (manager == null) {
            manager = new TooltipManager(activity);
            instances.put(activity, manager);
        }
        return manager;
    }

    public Builder create(int id) {
        return new Builder(id);
    }

    /**
     * The shown tooltip with this id, or null.
     */
    public TooltipView get(int id) {
        return shown.get(id);
    }

    public void remove(int id) {
        TooltipView view = shown.get(id);
        if (view == null)
            return;
        shown.remove(id);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null)
            parent.removeView(view);
    }

    // A timer or touch of an older tooltip must not remove a newer one shown under the same id.
    private void removeIfShown(int id, TooltipView view) {
        if (shown.get(id) == view)
            remove(id);
    }

    public class Builder {
        private final int id;
        private boolean closeOnTouchOutside;
        private long duration;
        private long activateDelay;
        private String text;
        private int maxWidth;
        private Point anchorPoint;
        private View anchorView;

        private Builder(int id) {
            this.id = id;
        }

        /**
         * duration > 0 removes the tooltip after that many milliseconds; otherwise it stays.
         */
        public Builder closePolicy(ClosePolicy policy, long duration) {
            this.closeOnTouchOutside = policy == ClosePolicy.TouchOutside;
            this.duration = duration;
            return this;
        }

        /**
         * Touches outside do not close the tooltip during its first milliseconds.
         */
        public Builder activateDelay(long delay) {
            this.activateDelay = delay;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * In pixels.
         */
        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /**
         * A point in screen coordinates. BOTTOM places the tooltip below it.
         */
        public Builder anchor(Point point, Gravity gravity) {
            this.anchorPoint = point;
            this.anchorView = null;
            return this;
        }

        /**
         * BOTTOM places the tooltip below the view, centred on it.
         */
        public Builder anchor(View view, Gravity gravity) {
            this.anchorView = view;
            this.anchorPoint = null;
            return this;
        }

        /**
         * False when nothing is shown: no anchor, no activity content to lay it over, or a tooltip
         * with this id is already shown.
         */
        public boolean show() {
            Activity host = activity.get();
            if (host == null || host.isFinishing() || (anchorPoint == null && anchorView == null))
                return false;
            if (shown.get(id) != null)
                return false;
            ViewGroup content = host.findViewById(android.R.id.content);
            if (content == null)
                return false;

            long activeFrom = SystemClock.uptimeMillis() + activateDelay;
            TooltipView[] self = new TooltipView[1];
            Runnable onTouchOutside = () -> {
                if (closeOnTouchOutside && SystemClock.uptimeMillis() >= activeFrom)
                    removeIfShown(id, self[0]);
            };
            TooltipView view = new TooltipView(host, text, maxWidth, anchorPoint, anchorView, onTouchOutside);
            self[0] = view;
            content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            shown.put(id, view);
            if (duration > 0)
                handler.postDelayed(() -> removeIfShown(id, view), duration);
            return true;
        }
    }
}
