/*
 * Holder for the server's answer to a friend request: whether it succeeded, and its message.
 */
package cn.com.belterix.clover.view;

/** Adding friends: the server's answer to a friend request (UserCenterRoom sends them). */
public class AddfriendsView {

	public static class ApplyResult {
		private boolean success;
		private String message;

		public boolean isSuccess() {
			return success;
		}

		public String getMessage() {
			return message;
		}
	}
}
