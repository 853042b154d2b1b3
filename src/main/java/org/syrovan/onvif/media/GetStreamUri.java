/*
 * Builds a GetStreamUri request for onvif/media_service: the stream type is fixed to RTP-Unicast,
 * while protocol fills the Protocol element and profileToken the ProfileToken, both inserted
 * verbatim.
 */
package org.syrovan.onvif.media;

import org.syrovan.onvif.OnVifRequest;

public class GetStreamUri extends OnVifRequest {
	public GetStreamUri(String host, String port, String path, String username, String password, String protocol, String profileToken) {
		super(host, port, path, "onvif/media_service", username, password,
				"<trt:GetStreamUri><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>"
				+ protocol + "</tt:Protocol></tt:Transport></trt:StreamSetup><trt:ProfileToken>" + profileToken + "</trt:ProfileToken></trt:GetStreamUri>");
	}
}
