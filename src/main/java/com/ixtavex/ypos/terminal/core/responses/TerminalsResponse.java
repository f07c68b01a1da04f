/*
 * Response envelope whose value is a list of Terminal objects.
 */
package com.ixtavex.ypos.terminal.core.responses;

import com.ixtavex.ypos.terminal.core.models.Terminal;

import java.util.List;

public class TerminalsResponse extends BaseResponse<List<Terminal>> {
}
