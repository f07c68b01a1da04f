/*
 * References an image by id; the empty constructor leaves imageId null.
 */
package com.ixtavex.ypos.terminal.core.models;

@SuppressWarnings({"UnusedDeclaration", "DefaultFileTemplate"})
public class Image {

	public String imageId;

	public Image(String imageId) {
		this.imageId = imageId;
	}

	public Image() {

	}
}
