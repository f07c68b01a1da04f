/*
 * Request body carrying the single store id for which delivery zones are asked.
 */
package com.ixtavex.ypos.terminal.core.models;

@SuppressWarnings({"UnusedDeclaration", "DefaultFileTemplate"})
public class GetDeliveryZonesRequest {

	public String storeId;

	public GetDeliveryZonesRequest(String storeId) {
		this.storeId = storeId;
	}
}
