package com.ixtavex.ypos.terminal.store.model;

/**
 * The header for the side drawer.
 */
public class StoreHeader {
}
