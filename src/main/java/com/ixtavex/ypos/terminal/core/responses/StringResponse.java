/*
 * Response envelope that carries a plain String value through BaseResponse.
 */
package com.ixtavex.ypos.terminal.core.responses;

public class StringResponse extends BaseResponse<String> {
}
