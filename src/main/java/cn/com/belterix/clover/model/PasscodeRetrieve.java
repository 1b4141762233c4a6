/*
 * Three read-only fields: with no setters, nothing in this class changes the account, email or
 * mobile once the object exists.
 */
package cn.com.belterix.clover.model;

import java.io.Serializable;

/**
 * What the server knows to reset an account's passcode with: the account and its bound email and
 * mobile. Passed between the reset screens as a Serializable extra.
 */
public class PasscodeRetrieve implements Serializable {

	private static final long serialVersionUID = 1L;
	private String account;
	private String email;
	private String mobile;

	public String getAccount() {
		return account;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile() {
		return mobile;
	}
}
