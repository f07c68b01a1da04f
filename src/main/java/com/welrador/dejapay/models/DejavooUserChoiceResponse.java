package com.welrador.dejapay.models;

/**
 * Holds the register ID, the user's picked choice and the device message; every field stays null
 * until its setter is called.
 */
public class DejavooUserChoiceResponse {
	private String registerId;
	private String userChoice;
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
	 * The user's selected choice from the display menu.
	 * 
	 * @return User Choice
	 */
	public String getUserChoice() {
		return userChoice;
	}

	/**
	 * Sets the user's selected choice from the display menu.
	 * 
	 * @param userChoice
	 *            Users choice.
	 */
	public void setUserChoice(final String userChoice) {
		this.userChoice = userChoice;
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
