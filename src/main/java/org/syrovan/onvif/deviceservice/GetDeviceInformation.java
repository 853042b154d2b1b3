/*
 * Builds the device information request: an empty GetDeviceInformation element sent with
 * credentials to the onvif/device_service path.
 */
package org.syrovan.onvif.deviceservice;

import org.syrovan.onvif.OnVifRequest;

public class GetDeviceInformation extends OnVifRequest {
	public GetDeviceInformation(String host, String port, String path, String username, String password) {
		super(host, port, path, "onvif/device_service", username, password,
				"<tds:GetDeviceInformation/>");
	}
}
