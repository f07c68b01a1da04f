/*
 * Response envelope whose value is CashDrawerInfo, with the other fields inherited from
 * BaseResponse.
 */
package com.ixtavex.ypos.terminal.core.responses;

import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;

public class CashDrawerInfoResponse extends BaseResponse<CashDrawerInfo> {
}
