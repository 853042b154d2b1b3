/*
 * Builds a request whose body is an empty GetScopes element, addressed to the onvif/device_service
 * path.
 */
package org.syrovan.onvif.deviceservice;

import org.syrovan.onvif.OnVifRequest;

public class GetScopes extends OnVifRequest {
	public GetScopes(String host, String port, String path, String username, String password) {
		super(host, port, path, "onvif/device_service", username, password,
				"<tds:GetScopes/>");
	}
}
