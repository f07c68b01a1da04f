package com.welrador.dejapay.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Request asking the device to show a title with a list of choices for the user to pick from.
 */
public class DejavooUserChoiceRequest {
	private String registerId;
	private String authKey;
	private String title;
	/**
	 * Boxed so an unset timeout stays null instead of 0.
	 */
	private Integer timeout;
	/**
	 * Starts empty and only grows through addChoice. getChoices returns this same list, so
	 * callers' changes to it show here.
	 */
	private List<String> choices = new ArrayList<String>();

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
	 * Authorization key assigned to each merchant.
	 * 
	 * @return authorization Key
	 */
	public String getAuthKey() {
		return authKey;
	}

	/**
	 * Sets authorization key assigned to each merchant.
	 * 
	 * @param authKey
	 *            Authorization key assigned to each merchant.
	 */
	public void setAuthKey(final String authKey) {
		this.authKey = authKey;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Title or message displayed before user choices.
	 * 
	 * @param title
	 *            Title or message to display before user choices.
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	public Integer getTimeout() {
		return timeout;
	}

	/**
	 * Time to wait for user interaction.
	 * 
	 * @param timeout
	 *            Timeout
	 */
	public void setTimeout(final Integer timeout) {
		this.timeout = timeout;
	}

	/**
	 * This function adds a string to the list of choices for users.
	 * 
	 * @param choice Choice for user.
	 */
	public void addChoice(final String choice) {
		choices.add(choice);
	}

	public List<String> getChoices() {
		return choices;
	}
}
