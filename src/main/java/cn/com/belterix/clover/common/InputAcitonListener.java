/*
 * Callback through which the chat input bar reports an InputAction together with its arguments.
 */
package cn.com.belterix.clover.common;

/** Takes the actions of the chat's input bar and message rows (see InputAction for args). */
public interface InputAcitonListener {
	void onInputListener(InputAction action, Object... args);
}
