/*
 * Builds a GetSnapshotUri request for onvif/media_service, inserting profileToken verbatim as the
 * ProfileToken of the profile whose snapshot is asked for.
 */
package org.syrovan.onvif.media;

import org.syrovan.onvif.OnVifRequest;

public class GetSnapshotUri extends OnVifRequest {
	public GetSnapshotUri(String host, String port, String path, String username, String password, String profileToken) {
		super(host, port, path, "onvif/media_service", username, password,
				"<trt:GetSnapshotUri><trt:ProfileToken>" + profileToken + "</trt:ProfileToken></trt:GetSnapshotUri>");
	}
}
