package com.mivorio.dev245803.app667300;

/**
 * Type of the callback a SlideNotification holds.
 */
interface SlideNotificationCallback {
}
