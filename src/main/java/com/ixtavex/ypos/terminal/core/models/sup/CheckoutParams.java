/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.ixtavex.ypos.terminal.core.models.sup;

public class CheckoutParams {
}
