package com.garvarix.passwallet.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import org.zeroxlab.widget.AnimationLayout;

import logging.Logger;

/**
 * A view pager whose horizontal drags move the attached side menu layout instead of scrolling
 * pages. Swiping can be switched off with setSwipeable.
 */
public class SideMenuViewPager extends CustomViewPager {
	private boolean swipeable = true;
	private AnimationLayout sideMenuLayout = null;

	public SideMenuViewPager(Context context) {
		super(context);
	}

	public SideMenuViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When not swipeable, no event is ever intercepted, so children receive the whole gesture.
		if (!swipeable)
			return false;

		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onTouchEvent will be called and we do the actual
		 * scrolling there.
		 */

		/*
		 * Shortcut the most recurring case: the user is in the dragging state
		 * and he is moving his finger. We want to intercept this motion.
		 */
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// Up or cancel ends the gesture. Both drag flags and the active pointer are cleared so the
		// next down starts fresh.
		if ((action == MotionEvent.ACTION_CANCEL)
				|| (action == MotionEvent.ACTION_UP)) {
			this.isBeingDragged = false;

			this.isUnableToDrag = false;
			activePointerId = -1;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN) {
			if (this.isBeingDragged) {
				return true;
			} else if (this.isUnableToDrag) {
				return false; // Let children have a chance to return true.
			}
		}

		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			/*
			 * isBeingDragged == false, otherwise the shortcut would have
			 * caught it. Check whether the user has moved far enough from his
			 * original down touch.
			 */

			/*
			 * Locally do absolute value. lastMotionY is set to the y value of
			 * the down event.
			 */
			final int activePointerId = this.activePointerId;
			if (activePointerId == -1) {
				// If we don't have a valid id, the touch down wasn't on
				// a scrollable element.
				break;
			}

			final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
			// X is read in raw screen coordinates, matching how lastMotionX is stored on down. Y
			// stays relative to this view, matching lastMotionY.
			final float x = ev.getRawX();
			final float dx = x - lastMotionX;
			final float xDiff = Math.abs(dx);
			final float y = MotionEventCompat.getY(ev, pointerIndex);
			final float yDiff = Math.abs(y - lastMotionY);

			// A child that can scroll this way takes the gesture. The anchors are reset so the
			// slop test restarts from this point.
			if (canScroll(this, false, (int) dx, (int) x, (int) y)) {
				// Nested view has scrolled
				initialMotionX = x;
				lastMotionX = x;
				lastMotionY = y;
				return false;
			}
			// The move must exceed the slop and be more horizontal than vertical. With a slop of
			// 8, dx 12 and dy 5 starts a drag, but dx 12 and dy 15 does not.
			if (xDiff > touchSlop && xDiff > yDiff) {
				this.isBeingDragged = true;
				setScrollState(1); // dragging
				lastMotionX = x;
				setScrollingCacheEnabled(true);
			} else if (yDiff > touchSlop) {
				// The finger has moved enough in the vertical
				// direction to be counted as a drag... abort
				// any attempt to drag horizontally, to work correctly
				// with children that have scrolling containers.
				this.isUnableToDrag = true;
			}
			break;
		}

		case MotionEvent.ACTION_DOWN: {
			/*
			 * Remember location of down touch. ACTION_DOWN always refers to
			 * pointer index 0.
			 */
			initialMotionX = lastMotionX = ev.getRawX();
			lastMotionY = ev.getY();
			activePointerId = MotionEventCompat.getPointerId(ev, 0);

			if (scrollState == 2) { // settling
				/*
				 * This is called on every touch event while we are settling.
				 * The idea is that users will sometimes try to touch the
				 * content while it is still settling to stop it wherever it is.
				 * In this case, we want to not try to vertically drag the touch
				 * events, but horizontally (so that we can get to the best
				 * spot). You can think of this as "sticky settling".
				 */
				this.isBeingDragged = true;
				this.isUnableToDrag = false;
				setScrollState(1); // dragging
			} else {
				this.isBeingDragged = false;
				this.isUnableToDrag = false;
			}
			break;
		}

		case MotionEventCompat.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}

		/*
		 * The only time we want to intercept motion events is if we are in the
		 * drag mode.
		 */
		return this.isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean needsInvalidate = false;
		if (fakeDragging) {
			// A fake drag is in progress, so just consume the event
			return true;
		}

		// Don't handle edge touches immediately -- they may actually belong
		// to one of our descendants.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
			return false;
		}

		if ((adapter == null) || (adapter.a() == 0)) {
			// Nothing to scroll through
			return false;
		}

		// The tracker is created on the first handled event and is fed every event after that.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			/*
			 * If being flung and user touches, stop the fling.
			 */
			boolean needsPopulate = scrolling;
			if (needsPopulate) {
				setScrollingCacheEnabled(false);
				scroller.abortAnimation();
				final int oldX = getScrollX();
				final int oldY = getScrollY();
				final int x = scroller.getCurrX();
				final int y = scroller.getCurrY();
				if (oldX != x || oldY != y) {
					scrollTo(x, y);
				}
				setScrollState(0); // idle
			}
			this.populatePending = false;
			this.scrolling = false;
			// Any item still flagged as scrolling also forces a repopulate once its flag is
			// cleared.
			for (int i = 0; i < items.size(); i++) {
				final ItemInfo info = items.get(i);
				if (info.scrolling) {
					info.scrolling = false;
					needsPopulate = true;
				}
			}
			if (needsPopulate) {
				populate();
			}

			// Remember where the motion event started
			lastMotionX = initialMotionX = ev.getRawX();

			activePointerId = MotionEventCompat.getPointerId(ev, 0);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			// A move can arrive here without the intercept path having set the drag flag, so the
			// same slop test is repeated.
			if (!isBeingDragged) {
				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);

				final float x = ev.getRawX();
				final float xDiff = Math.abs(x - lastMotionX);
				final float y = MotionEventCompat.getY(ev, pointerIndex);
				final float yDiff = Math.abs(y - lastMotionY);

				if (xDiff > touchSlop && xDiff > yDiff) {

					this.isBeingDragged = true;
					lastMotionX = x;
					setScrollState(1); // dragging
					setScrollingCacheEnabled(true);
				}
			}

			if (isBeingDragged) {
				// Move the side menu to follow the motion event
				final float x = ev.getRawX();
				final float deltaX = lastMotionX - x;

				Logger.d("SideMenuViewPager",
						"Trans " + AnimationLayout.a(this) + " del "
								+ deltaX + " last " + lastMotionX + " x " + x);
				// Re-anchoring on every move makes each call incremental. Going from 100 to 130,
				// deltaX is -30 and the layout receives +30. The next move is then measured from
				// 130.
				lastMotionX = x;

				/*
				 * deltaX is reversed so that positive is right/negative is left
				 */
				sideMenuLayout.a(-deltaX);
			}

			break;
		// A new finger becomes the active pointer, and lastMotionX is reset.
		case MotionEventCompat.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(ev);

			lastMotionX = ev.getRawX();
			activePointerId = MotionEventCompat.getPointerId(ev, index);
			break;
		}
		case MotionEventCompat.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
			break;
		case MotionEvent.ACTION_CANCEL:
			if (isBeingDragged) {
				// Cancel also returns the pager to its current item before the menu settles. Up
				// does not do this.
				setCurrentItemInternal(curItem, true, true);
				// Settle the side menu depending on how far it has been dragged
				if (sideMenuLayout.getSideMenuTranslationX() >= sideMenuLayout.getSideMenuWidth() / 2) {
					sideMenuLayout.d();
				} else {
					sideMenuLayout.e();
				}
				activePointerId = -1;
				endDrag();
				// The non-short-circuit | makes sure c() runs on both edges.
				needsInvalidate = leftEdge.c() | rightEdge.c();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isBeingDragged) {
				// Settle the side menu depending on how far it has been dragged
				final int sideMenuWidth = sideMenuLayout.getSideMenuWidth();
				if (sideMenuLayout.getSideMenuTranslationX() >= sideMenuWidth / 2) {
					sideMenuLayout.d();
				} else {
					sideMenuLayout.e();
				}
				activePointerId = -1;
				endDrag();
				needsInvalidate = leftEdge.c() | rightEdge.c();
			}
			break;

		}
		if (needsInvalidate) {
			invalidate();
		}
		// Every event that gets past the early checks is consumed, even when no drag started.
		return true;
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = MotionEventCompat.getActionIndex(ev);

		final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		if (pointerId == activePointerId) {
			// This was our active pointer going up; choose a new active pointer
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			lastMotionX = ev.getRawX();
			activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
			if (velocityTracker != null) {
				// Velocity samples from the lifted finger are discarded.
				velocityTracker.clear();
			}
		}
	}

	/**
	 * This must be set before any drag starts, because onTouchEvent calls into it on every dragged
	 * move and on up or cancel.
	 */
	public void setSideMenuLayout(AnimationLayout sideMenuLayout) {
		this.sideMenuLayout = sideMenuLayout;
	}

	public final boolean isSwipeable() {
		return swipeable;
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}

}
