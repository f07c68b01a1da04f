/*
 * Pairs a language code with the item name in that language.
 */
package com.ixtavex.ypos.terminal.core.models;

public class ItemLanguage {

    public String languageCode;

    public String name;
}
