/*
 * Declares the printer operations an implementation supplies: mode and layout setup, printing text
 * blocks, bitmaps and barcodes, sending a one-byte command that returns an int, reset, disconnect,
 * and querying state.
 */
package com.alnolix.pclservice;

import android.graphics.Bitmap;

public interface PrinterCommands{

	void setMode(int mode);
	void setLayout(int lineWidth, int topMargin, int bottomMargin, int brightness, int emphasis);
	void printBlock(byte[] textContentsBlock, byte printOptions, byte separatorCharacter, byte isDoubleHeight, byte blockFontSize, byte isAlignCenter, byte isAlignRight, byte hSpacing);
	void printBitmap(Bitmap bitmap, byte isAlignCenter);
    void printBarcode(final String contents, final byte codeFormat, final byte barHeight, final byte moduleWidth, final byte separator, final byte startStop, final byte hriPosition);
	int sendCommand(byte command);
	void disconnect();
	void reset();
    int getState();
}
