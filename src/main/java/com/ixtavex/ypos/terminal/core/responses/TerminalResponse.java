/*
 * Response envelope whose value is a single Terminal.
 */
package com.ixtavex.ypos.terminal.core.responses;

import com.ixtavex.ypos.terminal.core.models.Terminal;

public class TerminalResponse extends BaseResponse<Terminal> {
}
