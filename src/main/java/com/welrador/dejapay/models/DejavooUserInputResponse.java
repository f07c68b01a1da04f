package com.welrador.dejapay.models;

/**
 * Holds the register ID, the user's input and the device message. The input is kept as text
 * exactly as set, whatever input type was requested.
 */
public class DejavooUserInputResponse {
	private String registerId;
	private String userInput;
	private String message;

	/**
	 * @return Register ID
	 */
	public String getRegisterId() {
		return registerId;
	}

	/**
	 * Sets Register ID.
	 * 
	 * @param registerId
	 *            Register ID.
	 */
	public void setRegisterId(final String registerId) {
		this.registerId = registerId;
	}

	/**
	 * The user's input from the pin pad to be processed.
	 * 
	 * @return User Input
	 */
	public String getUserInput() {
		return userInput;
	}

	/**
	 * Sets the user's input from the pin pad to be processed.
	 * 
	 * @param userInput
	 *            the user's input from the pin pad to be processed.
	 */
	public void setUserInput(final String userInput) {
		this.userInput = userInput;
	}

	/**
	 * Message received from the device.
	 * 
	 * @return Message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the Message received from the device.
	 * 
	 * @param message
	 *            Message from device.
	 */
	public void setMessage(final String message) {
		this.message = message;
	}
}
