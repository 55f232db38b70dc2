package com.mivorio.dev245803.app667300;

/**
 * Implementations report whether they are visible and can be dismissed.
 */
public interface Dismissible {
	public boolean isVisible();
	/**
	 * dismiss this object
	 */
	public void dismiss();
}
