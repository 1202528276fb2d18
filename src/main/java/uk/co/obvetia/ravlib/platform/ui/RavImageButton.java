/*
 * ImageButton that swaps between a normal, a focused and a pressed image given in its layout
 * attributes. The constructor scans the attributes by local name and records each resource id. It
 * attaches focus and touch listeners only when a highlighted or pressed id exists. The static
 * helpers pick which id to show from the current focus or press state.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RavImageButton extends ImageButton {
	/**
	 * Zero means the attribute was absent or not a resource reference; the helpers then fall back
	 * to srcResId.
	 */
	protected int highlightedResId;
	protected int pressedResId;
	protected int srcResId;

	// Shows the highlighted image while focused, otherwise the normal one
	static void showFocusImage(RavImageButton button) {
		int srcResId = button.srcResId;
		// Example: a focused button with highlightedResId 0 still shows srcResId.
		button.setImageResource(button.highlightedResId != 0 && button.isFocused() ? button.highlightedResId : srcResId);
	}

	// Shows the pressed image while pressed, otherwise the normal one
	static void showPressedImage(RavImageButton button, boolean pressed) {
		int srcResId = button.srcResId;
		button.setImageResource(button.pressedResId != 0 && pressed ? button.pressedResId : srcResId);
	}
		
	public RavImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// In the layout editor no attributes are read and no listeners are attached.
		if (!isInEditMode()) {
			int attrCount = attrs.getAttributeCount();
			for (int i = 0; i < attrCount; i++) {
				String attribute = attrs.getAttributeName(i);
				// Matching uses only the local name, so an attribute such as src counts whatever
				// namespace it has.
				if (attribute.equals("highlighted")) {
					// getAttributeResourceValue returns the default 0 when the value is not a
					// resource reference.
					highlightedResId = attrs.getAttributeResourceValue(i, 0);
				}
				else if (attribute.equals("pressed")) {
					pressedResId = attrs.getAttributeResourceValue(i, 0);
				}
				else if (attribute.equals("src")) {
					srcResId = attrs.getAttributeResourceValue(i, 0);
				}
			}
			
			if (highlightedResId != 0 || pressedResId != 0) {
				setOnFocusChangeListener(new HighlightFocusListener(this));
				setOnTouchListener(new PressTouchListener(this));
			}
		}
	}
}
