package com.ixtavex.ypos.terminal.common.misc;

/**
 * The helper object that settings dialogs (SBSettingsDialog) hold; they call none of its members yet.
 */
public class MiscTools {
}
