/*
 * Builds a request with an empty GetProfiles element, addressed to the onvif/media_service path.
 */
package org.syrovan.onvif.media;

import org.syrovan.onvif.OnVifRequest;

public class GetProfiles extends OnVifRequest {
	public GetProfiles(String host, String port, String path, String username, String password) {
		super(host, port, path, "onvif/media_service", username, password,
				"<trt:GetProfiles/>");
	}
}
