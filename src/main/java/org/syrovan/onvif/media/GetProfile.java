/*
 * Builds a GetProfile request for onvif/media_service, placing profileToken verbatim as the text
 * of the ProfileToken element.
 */
package org.syrovan.onvif.media;

import org.syrovan.onvif.OnVifRequest;

public class GetProfile extends OnVifRequest {
	public GetProfile(String host, String port, String path, String username, String password, String profileToken) {
		super(host, port, path, "onvif/media_service", username, password,
				"<trt:GetProfile><trt:ProfileToken>" + profileToken + "</trt:ProfileToken></trt:GetProfile>");
	}
}
