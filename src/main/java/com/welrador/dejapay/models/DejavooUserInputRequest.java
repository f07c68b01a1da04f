package com.welrador.dejapay.models;

/**
 * Request for input from the user on the device: title, data type, default, mask, hide flag,
 * timeout and maximum length. Boxed fields stay null until set, so unset can be told apart from
 * false or 0.
 */
public class DejavooUserInputRequest {
	private String registerId;
	private String authKey;
	private String title;
	private Type type;
	private String defaultValue;
	private Boolean hide;
	/**
	 * setMask takes any text; the MASK_ constants below are ready-made values, not the only
	 * allowed ones.
	 */
	private String mask;
	private Integer timeout;
	/**
	 * No check is made here, so null, zero or negative lengths pass through unchanged.
	 */
	private Integer inputLength;

	/**
	 * Input mask for a social security number.
	 */
	public static final String MASK_SOCIAL_SECURITY = "NNN-NN-NNNN";

	/**
	 * Input mask for a zip code.
	 */
	public static final String MASK_ZIP_CODE = "NNNNN-NNNN";

	/**
	 * Input mask for a phone number.
	 */
	public static final String MASK_PHONE_INPUT = "(NNN)_NNN-NNNN";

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
	 * Title or message displayed before user input.
	 * 
	 * @param title
	 *            Title or message to display before user input.
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Type of data required from user.
	 * 
	 * @param type
	 *            Type of data required from user.
	 */
	public void setType(final Type type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Default value to be used in the input.
	 * 
	 * @param defaultValue
	 *            Default value to be used in the input.
	 */
	public void setDefaultValue(final String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Boolean getHide() {
		return hide;
	}

	/**
	 * Hide the user's input.
	 * 
	 * @param hide
	 *            Hide the user's input.
	 */
	public void setHide(final Boolean hide) {
		this.hide = hide;
	}

	public String getMask() {
		return mask;
	}

	/**
	 * Mask to help guide a user through the input.
	 * 
	 * @param mask
	 *            Mask to help guide a user through the input.
	 */
	public void setMask(final String mask) {
		this.mask = mask;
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

	public Integer getInputLength() {
		return inputLength;
	}

	/**
	 * Maximum number of characters that a user can enter.
	 * 
	 * @param inputLength
	 *            Maximum number of characters user can enter.
	 */
	public void setInputLength(final Integer inputLength) {
		this.inputLength = inputLength;
	}

	/**
	 * Each constant carries the short code returned by getValue. For example, Currency gives "$n"
	 * and AlphaNumeric gives "an". The code is fixed per constant, so reordering constants does
	 * not change it, but renaming a value string does.
	 */
	public enum Type {
		AlphaOnly("a"),
		NumericOnly("n"),
		AlphaNumeric("an"),
		Currency("$n"),
		InformationOnly("i");

		private String value;

		public final String getValue() {
			return value;
		}

		private Type(final String value) {
			this.value = value;
		}
	}
}
