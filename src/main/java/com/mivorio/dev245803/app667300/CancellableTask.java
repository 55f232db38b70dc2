/*
 * Names a cancellable task type and adds no members to Cancellable.
 */
package com.mivorio.dev245803.app667300;

public interface CancellableTask extends Cancellable {
}
