/*
 * Content view of a dictionary PopupWindow that lets the user drag the popup around or, when
 * atRight or atBottom is set, resize it by dragging. ACTION_DOWN in onInterceptTouchEvent records
 * the start point and size, and onTouchEvent uses them on each move. A touch that never travels
 * more than 10 px is passed to DictPopupWindow.handleClick as a click. setPopup must be called
 * before any move arrives.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class DictPopupView extends LinearLayout {
	boolean atTop;
	boolean atLeft;
	boolean atRight;
	boolean atBottom;
	PopupWindow popup;
	int margin = Utils.dpToPx(40);
	int orgViewX;
	int orgViewY;
	int orgX;
	int orgY;
	int lastOffsetX;
	int lastOffsetY;
	int orgWidth;
	int orgHeight;
	boolean moved;

	public DictPopupView(Context context) {
		super(context);
		View.inflate(getContext(), R.layout.popup_dict_html, this);
	}

	public void setPopup(PopupWindow p) {
		popup = p;
	}

	/**
	 * Shifts screen coordinates by the decor view's position, so points are relative to the
	 * activity window.
	 */
	private Point getRawPoint(MotionEvent ev) {
		Point p = new Point((int) ev.getRawX(), (int) ev.getRawY());
		if (PolyApplication.currentActivity == null) return p;
		View decorView = PolyApplication.currentActivity.getWindow().getDecorView();
		int[] loc = new int[2];
		decorView.getLocationOnScreen(loc);
		return new Point(p.x - loc[0], p.y - loc[1]);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				moved = false;
				orgViewX = (int) ev.getX();
				orgViewY = (int) ev.getY();
				Point p2 = getRawPoint(ev);
				// lastOffset starts as the window position of the view's top-left corner.
				lastOffsetX = (orgX = p2.x) - orgViewX;
				lastOffsetY = (orgY = p2.y) - orgViewY;
				orgWidth = getWidth();
				orgHeight = getHeight();

				// The gesture is taken from child views only in the top area reported by isTop or
				// in resize mode; otherwise children receive it.
				return DictPopupWindow.isTop((int) ev.getY(), (int) ev.getX()) || atRight || atBottom;
			default:
				break;
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean isChromebook = Utils.isChromebook();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				return true;
			case MotionEvent.ACTION_MOVE:
				if (PolyApplication.currentActivity == null) return true;

				Point p2 = getRawPoint(ev);
				int x = p2.x;
				int y = p2.y;
				int offsetX = x - orgViewX;
				int offsetY = y - orgViewY;

				if (Math.abs(x - orgX) > 10 || Math.abs(y - orgY) > 10)
					moved = true;

				int dx = x - orgX;
				int dy = y - orgY;

				if (atRight || atBottom) {
					View decorView = PolyApplication.currentActivity.getWindow().getDecorView();
					// In resize mode the size follows the finger, for example 600x400 dragged by
					// (50,-20) becomes 650x380.
					popup.update(decorView, orgWidth + dx, orgHeight + dy);
				} else {
					Point size = Utils.getRealScreenSize();
					// A move that would push the popup off screen keeps the previous offset on
					// that axis; 205 dp is used as the popup's height.
					if (offsetX < 0 || offsetX + popup.getWidth() > size.x) {
						offsetX = lastOffsetX;
					}
					if (offsetY < 0 || offsetY + Utils.dpToPx(205) > size.y) {
						offsetY = lastOffsetY;
					}
					lastOffsetX = offsetX;
					lastOffsetY = offsetY;

					// The Chromebook shift is added after lastOffset is saved, so it does not
					// build up from one move to the next.
					offsetY += isChromebook ? Utils.dpToPx(40) : 0;

					if (offsetX < 0) offsetX = 0;
					View decorView = PolyApplication.currentActivity.getWindow().getDecorView();
					Rect rect = new Rect();
					decorView.getWindowVisibleDisplayFrame(rect);
					if (offsetY < rect.top) offsetY = rect.top;
					// The y offset is relative to the bottom of the anchor, hence the screen height is subtracted
					popup.update(decorView, offsetX,
						offsetY - size.y,
						-1, -1);
					DictPopupWindow.savePosition(offsetX, offsetY);
				}

				return true;
			case MotionEvent.ACTION_UP:
				// A drag ends without a click, and a cancelled gesture sets moved so it cannot
				// count as one either.
				if (moved) return false;
				// On a Chromebook the click position is local to the view; elsewhere it is a
				// screen position.
				int x2 = (int) (isChromebook ? ev.getX() : ev.getRawX());
				int y2 = (int) (isChromebook ? ev.getY() : ev.getRawY());
				return DictPopupWindow.handleClick(x2, y2);
			case MotionEvent.ACTION_CANCEL:
				moved = true;
				return false;
		}
		return false;
	}
}
