package com.mivorio.dev245803.app667300;

/**
 * The boolean result tells the caller whether the cancel attempt took effect.
 */
public interface Cancellable {
	/**
	 * Attempt to cancel execution of this task.
	 */
	public boolean cancel(boolean mayInterruptIfRunning);
}
