/*
 * Builds a GetServices request for the onvif/device_service path, with IncludeCapability fixed to
 * false in the body.
 */
package org.syrovan.onvif.deviceservice;

import org.syrovan.onvif.OnVifRequest;

public class GetServices extends OnVifRequest {
	public GetServices(String host, String port, String path, String username, String password) {
		super(host, port, path, "onvif/device_service", username, password,
				"<tds:GetServices><tds:IncludeCapability>false</tds:IncludeCapability></tds:GetServices>");
	}
}
