/*
 * Plain mutable holder for tax mode, receipt line length and font-size settings, with field
 * defaults.
 */
package com.ixtavex.ypos.terminal.mspos;

public class MsPosSettings {

    public int taxMode;
    public int lineLength = 34;
    public int fontSize = 0;

    public boolean fontSizeOverrideEnabled = false;

    public static MsPosSettings newDefault() {
        return new MsPosSettings();
    }
}
