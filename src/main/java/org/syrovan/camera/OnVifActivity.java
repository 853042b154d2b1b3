/*
 * Scans the local network for IP cameras and turns each answer into entries in the shared camera
 * list, with a text log of what was found. A click on the scan button deserializes the stored
 * configuration and copies the option check boxes and typed credentials into fields. It then shows
 * a progress dialog the user cannot cancel and starts ScanCameraAsyncTask. That task runs one
 * blocking Discovery in the background. It handles ONVIF replies with a chain of per-device
 * queries, decodes the byte-array replies of the two vendor scans, and appends lines to a log
 * string. When the task ends, the dialog is dismissed and the log is shown.
 */
package org.syrovan.camera;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModel;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.CameraURL;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.onvif.Discovery;
import org.syrovan.onvif.FoscamResponse;
import org.syrovan.onvif.HedenResponse;
import org.syrovan.onvif.deviceservice.GetDeviceInformation;
import org.syrovan.onvif.deviceservice.GetScopes;
import org.syrovan.onvif.deviceservice.GetServices;
import org.syrovan.onvif.media.GetProfile;
import org.syrovan.onvif.media.GetProfiles;
import org.syrovan.onvif.media.GetSnapshotUri;
import org.syrovan.onvif.media.GetStreamUri;
import org.syrovan.utils.Logger;

/**
 * Besides the scan screen, the class answers the menu callbacks of its base class. Button, options
 * menu and popup choices all funnel into onClickId, and the item-selection and touch callbacks do
 * nothing.
 */
public class OnVifActivity extends MCActivityBase {
	private static final String TAG = OnVifActivity.class.getSimpleName();

	private static final boolean MULTICAST = true;
	private static final boolean UNICAST = false;

	private static final boolean GET_ALL = false;
	private static final boolean FOSCAM = true;
	private static final boolean HEDEN = false;

	private List<CameraModel> cameraModelsList;
	private List<Camera> camerasList;
	/**
	 * Credentials captured at each scan click. Every ONVIF request uses them, cameras from the
	 * vendor scans get them, and treatHeden falls back to them when a reply carries none.
	 */
	private String scanUsername;
	private String scanPassword;
	private ProgressDialog progressDialog;

	/**
	 * Scan options mirrored from the check boxes. onCreate sets the defaults: existing cameras are
	 * not ignored and all three searches are on. Each scan click re-reads them before the
	 * background task uses them.
	 */
	private Boolean ignoreExisting;
	private Boolean searchOnVif;
	private Boolean searchFoscam;
	private Boolean searchHeden;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_on_vif);

		ignoreExisting = false;
		searchOnVif = true;
		searchFoscam = true;
		searchHeden = true;

		actionBar = new MCActionBar(this);
		progressDialog = null;

		// With the custom menu, the action bar is rebuilt from its own layout, replacing the one
		// made just above. Otherwise the standard bar gets the home-as-up icon, which
		// onOptionsItemSelected answers with the popup menu.
		if (Config.getInstanceUseCustomMenu()) {
			actionBar = new MCActionBar(this, this,
					R.layout.action_bar_on_vif);

			actionBar.setTitle(R.string.app_name);
		} else {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_reorder_white_36dp);

			actionBar.setTitle(R.string.app_name);
			actionBar.setIcon(R.drawable.ic_chonchon);
		}

		final GridLayout rootgridlayout = (GridLayout) this
				.findViewById(R.id.rootgridlayout);
		ViewTreeObserver viewTreeObserver = rootgridlayout.getViewTreeObserver();
		// The listener removes itself on its first call, so adjustButtons runs once, after the
		// grid has been laid out and its sizes are known.
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Logger.debug(TAG, "onGlobalLayout");
					ViewTreeObserver obs = rootgridlayout.getViewTreeObserver();
					obs.removeOnGlobalLayoutListener(this);

					actionBar.adjustButtons(OnVifActivity.this);
				}
			});
		}

		TextView logView = (TextView) findViewById(R.id.logView);
		logView.setText("");

		cameraModelsList = new ArrayList<CameraModel>();
		camerasList = new ArrayList<Camera>();

		// The check boxes only display the defaults set above; their state is read back at the
		// next scan click.
		CheckBox ignoreExistingCb = (CheckBox) findViewById(R.id.ignoreexisting);
		ignoreExistingCb.setChecked(ignoreExisting);

		CheckBox searchOnVifCb = (CheckBox) findViewById(R.id.searchonvif);
		searchOnVifCb.setChecked(searchOnVif);

		CheckBox searchFoscamCb = (CheckBox) findViewById(R.id.searchfoscam);
		searchFoscamCb.setChecked(searchFoscam);

		CheckBox searchHedenCb = (CheckBox) findViewById(R.id.searchheden);
		searchHedenCb.setChecked(searchHeden);
	}

	@Override
	public void onClick(View v) {
		MCStorage mcStorage;

		int id = v.getId();
		switch (id) {
		case R.id.scan:

			mcStorage = new MCStorage();
			// The storage's configuration is deserialized first, before the options are read and
			// the scan starts.
			mcStorage.deSerializeConfigurationA(OnVifActivity.this);

			CheckBox ignoreExistingCb = (CheckBox) findViewById(R.id.ignoreexisting);
			ignoreExisting = ignoreExistingCb.isChecked();

			CheckBox searchOnVifCb = (CheckBox) findViewById(R.id.searchonvif);
			searchOnVif = searchOnVifCb.isChecked();

			CheckBox searchFoscamCb = (CheckBox) findViewById(R.id.searchfoscam);
			searchFoscam = searchFoscamCb.isChecked();

			CheckBox searchHedenCb = (CheckBox) findViewById(R.id.searchheden);
			searchHeden = searchHedenCb.isChecked();

			TextView usernameEdit = (TextView) findViewById(R.id.usernameedit);
			scanUsername = usernameEdit.getText().toString();

			TextView passwordEdit = (TextView) findViewById(R.id.passwordedit);
			scanPassword = passwordEdit.getText().toString();

			TextView logView = (TextView) findViewById(R.id.logView);

			// The user cannot dismiss this dialog; in the shown code only onPostExecute dismisses
			// it, so it stays up for the whole scan.
			progressDialog = new ProgressDialog(this);
			String searchingCamera = getResources().getString(
					R.string.searchingcamera);

			progressDialog.setTitle(searchingCamera);
			progressDialog.setMessage(searchingCamera);
			progressDialog.setCancelable(false);
			progressDialog.show();

			// The task keeps the log view and writes to it only in onPostExecute, on the UI
			// thread.
			new ScanCameraAsyncTask(OnVifActivity.this, logView).execute();

			break;

		// Both save ids and createcamera serialize the configuration directly here, so a click
		// does not reach the save branch of onClickId, which would also show "..." in the log.
		case R.id.saveconfig:
		case R.id.save:
			mcStorage = new MCStorage();
			mcStorage.serializeConfigurationA(OnVifActivity.this);

			break;

		case R.id.createcamera:
			mcStorage = new MCStorage();
			mcStorage.serializeConfigurationA(OnVifActivity.this);

			break;

		// Any other id, such as the menu buttons, goes through onClickId; its return value is
		// dropped here.
		default:
			onClickId(v.getId());
			break;
		}
	}

	/**
	 * Inner class, so it reads the activity's option, credential and dialog fields directly.
	 * Discovery and all per-device work run off the UI thread. Results go into the shared camera
	 * and model lists as they are found, and into logString, which is shown only when the task
	 * ends.
	 */
	public class ScanCameraAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private final String TAG = ScanCameraAsyncTask.class.getSimpleName();

		private TextView logView;
		private Activity activity;
		private String logString;
		/**
		 * Created in doInBackground. The treat methods read its result lists, so they must only
		 * run after its startAndWait.
		 */
		private Discovery discovery;

		public ScanCameraAsyncTask(Activity activity, TextView logView) {
			this.activity = activity;
			this.logView = logView;
			this.logString = "";
			this.discovery = null;
		}

		/**
		 * For each address that answered ONVIF discovery and resolves to a service address,
		 * queries the device in a fixed order. It then creates up to two cameras: one for the HTTP
		 * stream, with an id ending "_H", and one for the RTSP stream, ending "_R". Addresses for
		 * which searchAddress returns null are skipped without a log line.
		 */
		private void treatOnVif() {
			for (String ipAddress : discovery.getOnVifResults().keySet()) {
				String address = discovery.searchAddress(ipAddress);
				if (address != null) {
					Logger.debug(TAG, "IP Address '" + ipAddress
							+ "' - address : '" + address + "'");
					// The service address is split into host and port. Every query below targets
					// them with path "/" and the scan credentials.
					String httpHostPort = discovery.getHttpHostPort(address);
					String httpHost = discovery.getHttpHost(address);
					String httpPort = discovery.getHttpPort(address);

					Logger.debug(TAG, "IP Address '" + ipAddress
							+ "' - address : '" + httpHostPort + "' '"
							+ httpHost + "' '" + httpPort + "'");

					//
					// Device Information System
					//
					GetDeviceInformation gdi = new GetDeviceInformation(
							httpHost, httpPort, "/", scanUsername, scanPassword);
					// Each startAndWait blocks this background thread until that request ends, so
					// the queries run strictly one after another.
					gdi.startAndWait();

					GetServices gs = new GetServices(httpHost, httpPort, "/",
							scanUsername, scanPassword);
					gs.startAndWait();

					GetScopes gsp = new GetScopes(httpHost, httpPort, "/",
							scanUsername, scanPassword);
					gsp.startAndWait();

					GetProfiles gp = new GetProfiles(httpHost, httpPort, "/",
							scanUsername, scanPassword);
					gp.startAndWait();

					// The profile token from GetProfiles selects the profile for GetProfile, both
					// GetStreamUri calls and GetSnapshotUri, so it must be read before them.
					String profilesToken = gp
							.getValue("GetProfilesResponse.Profiles._token");

					GetProfile gpf = new GetProfile(httpHost, httpPort, "/",
							scanUsername, scanPassword, profilesToken);
					gpf.startAndWait();
					String width = gpf
							.getValue("GetProfileResponse.Profile.VideoSourceConfiguration.Bounds._width");
					String height = gpf
							.getValue("GetProfileResponse.Profile.VideoSourceConfiguration.Bounds._height");

					String PTZConfigurationName = gpf
							.getValue("GetProfileResponse.Profile.PTZConfiguration.Name");
					String PTZConfigurationNodeToken = gpf
							.getValue("GetProfileResponse.Profile.PTZConfiguration.NodeToken");
					// The PTZ node token is kept. For the "FI98", "FI99" and "FI89" branches
					// below, its presence picks a PTZ control over a fixed one.
					if (PTZConfigurationName != null
							&& PTZConfigurationNodeToken != null) {
						Logger.debug(TAG, "PTZ infos : "
								+ PTZConfigurationName + "/"
								+ PTZConfigurationNodeToken);
					} else {
						Logger.debug(TAG, "PTZ infos not Found");
					}
					// Two stream URIs are requested for the same profile, one with transport
					// "HTTP" and one with "RTSP"; a missing answer becomes "" below.
					GetStreamUri gsuh = new GetStreamUri(httpHost, httpPort,
							"/", scanUsername, scanPassword, "HTTP",
							profilesToken);
					gsuh.startAndWait();
					String httpUrl = gsuh
							.getValue("GetStreamUriResponse.MediaUri.Uri");

					GetStreamUri gsur = new GetStreamUri(httpHost, httpPort,
							"/", scanUsername, scanPassword, "RTSP",
							profilesToken);
					gsur.startAndWait();
					String rtspUrl = gsur
							.getValue("GetStreamUriResponse.MediaUri.Uri");

					GetSnapshotUri gsu = new GetSnapshotUri(httpHost, httpPort,
							"/", scanUsername, scanPassword, profilesToken);
					gsu.startAndWait();
					String snapshotUri = gsu
							.getValue("GetSnapshotUriResponse.MediaUri.Uri");

					String manufacturer = gdi
							.getValue("GetDeviceInformationResponse.Manufacturer");
					String model = gdi
							.getValue("GetDeviceInformationResponse.Model");
					String firmwareVersion = gdi
							.getValue("GetDeviceInformationResponse.FirmwareVersion");
					String hardwareId = gdi
							.getValue("GetDeviceInformationResponse.HardwareId");

					// Missing URIs become empty strings, so the startsWith and equals tests below
					// need no null checks.
					if (snapshotUri == null)
						snapshotUri = "";
					if (httpUrl == null)
						httpUrl = "";
					if (rtspUrl == null)
						rtspUrl = "";

					// Frame size defaults to 640x480. A reported width of "1280" gives 1280, while
					// a value that fails to parse, such as "abc", is logged and leaves the
					// default.
					Integer iWidth = 640;
					if (width != null) {
						try {
							iWidth = Integer.parseInt(width);
						} catch (Exception e) {
							Logger.debug(TAG, "Exception : " + e);
						}
					}

					Integer iHeight = 480;
					if (height != null) {
						try {
							iHeight = Integer.parseInt(height);
						} catch (Exception e) {
							Logger.debug(TAG, "Exception : " + e);
						}
					}

					//
					// Get the host and the port for snapshot
					//
					if (!"".equals(snapshotUri)) {
						URL url;
						try {
							url = new URL(snapshotUri);
							@SuppressWarnings("unused")
							String host = url.getHost();
							@SuppressWarnings("unused")
							int port = url.getPort();
						} catch (MalformedURLException e) {
							Logger.debug(TAG, "MalformedURLException : " + e);
						}
					}

					//
					// Get the host and the port of the HTTP stream
					//
					String hostH = "";
					int portH = 80;
					if (httpUrl.startsWith("http://")) {
						URL url;
						try {
							url = new URL(httpUrl);
							hostH = url.getHost();
							portH = url.getPort() != -1 ? url.getPort() : portH;
						} catch (MalformedURLException e) {
							Logger.debug(TAG, "MalformedURLException : " + e);
						}
					}

					//
					// Get the host and the port of the RTSP stream
					//
					String hostR = "";
					int portR = 554;
					if (rtspUrl.startsWith("rtsp://")) {
						URL url;
						try {
							url = new URL(rtspUrl.replaceAll("rtsp://",
									"http://"));
							hostR = url.getHost();
							portR = url.getPort() != -1 ? url.getPort() : portR;
						} catch (MalformedURLException e) {
							Logger.debug(TAG, "MalformedURLException : " + e);
						}
					}

					// Camera ids depend only on the stream host, so scanning the same device again
					// produces the same ids. The model branches below rebuild them after filling
					// in a missing host.
					String cameraHID = hostH + "_H";
					String cameraRID = hostR + "_R";

					//
					// Import for onvif
					//
					Boolean rtspOverTCP = true;
					Boolean enableAudio = false;
					Boolean useLiveView = true;

					// Generated model ids join manufacturer and model. If either is null, Java
					// string concatenation writes "null" into the id, and the removal block below
					// is skipped.
					String cameraModelIDH = manufacturer + "-" + model + "_H";
					String cameraModelIDR = manufacturer + "-" + model + "_R";

					// Generated models for this device that no camera in CameraList uses are
					// removed before the branches below decide which models to add. Models still
					// in use stay.
					if (manufacturer != null && model != null) {
						if (CameraList.isModelUsed(cameraModelIDH) == false) {
							Logger.debug(TAG, "Removing Model :"
									+ cameraModelIDH);
							CameraModelList.getInstanceRemoveModel(cameraModelIDH);
						} else {
							Logger.debug(TAG, "Model is Used :"
									+ cameraModelIDH);
						}

						if (CameraList.isModelUsed(cameraModelIDR) == false) {
							Logger.debug(TAG, "Removing Model :"
									+ cameraModelIDR);
							CameraModelList.getInstanceRemoveModel(cameraModelIDR);
						} else {
							Logger.debug(TAG, "Model is Used :"
									+ cameraModelIDR);
						}
					}

					boolean add = true;

					CameraModel cameraModelH = null;
					CameraModel cameraModelR = null;

					CameraURL mainUrl = null;
					CameraURL httpVideoUrl = null;
					CameraURL rtspVideoUrl = null;
					String cameraControlID = CameraControlList.NO_CONTROL;

					// The main image URL is the snapshot URI when there is one, otherwise the HTTP
					// stream; all three URLs carry the size found above.
					if ("".equals(snapshotUri) == false) {
						mainUrl = new CameraURL("", snapshotUri, iWidth,
								iHeight);
					} else {
						mainUrl = new CameraURL("", httpUrl, iWidth, iHeight);
					}
					httpVideoUrl = new CameraURL("", httpUrl, iWidth, iHeight);
					rtspVideoUrl = new CameraURL("", rtspUrl, iWidth, iHeight);

					// Branches are tested in order, so "FI9828" and "FI9805" win over the broader
					// "FI98" prefix. Known models take predefined model names and control ids, and
					// any other model gets generated models. With a null model, no model is set
					// and no camera is added below.
					if (model != null) {
						//
						// Foscam Model
						//
						if (model.indexOf("FI9828") >= 0) {
							cameraModelH = CameraModelList
									.getInstanceModelByName("FOSCAM720");

							cameraModelR = CameraModelList
									.getInstanceModelByName("FOSCAMRTSPMAIN");

							// This model always gets FOSCAM_HD_PTZ, and the "FI9805" branch always
							// gets FOSCAM_HD_FIX, whatever the PTZ token says.
							cameraControlID = CameraControlList.FOSCAM_HD_PTZ;
							CameraControlList
									.getInstanceControlByName(cameraControlID);

							if (hostH.equals("")) {
								hostH = hostR;
								portH = portR;
							}

							if (hostR.equals("")) {
								hostR = hostH;
								portR = portH;
							}

							// Ids are rebuilt from the filled-in hosts, and predefined model names
							// replace the generated ids so both cameras refer to those models.
							enableAudio = true;
							cameraHID = hostH + "_H";
							cameraRID = hostR + "_R";
							cameraModelIDR = "FOSCAMRTSPMAIN";
							cameraModelIDH = "FOSCAM720";
						} else if (model.indexOf("FI9805") >= 0) {
							cameraModelH = CameraModelList
									.getInstanceModelByName("FOSCAM720");

							cameraModelR = CameraModelList
									.getInstanceModelByName("FOSCAMRTSPMAIN");

							cameraControlID = CameraControlList.FOSCAM_HD_FIX;
							CameraControlList
									.getInstanceControlByName(cameraControlID);

							if (hostH.equals("")) {
								hostH = hostR;
								portH = portR;
							}

							if (hostR.equals("")) {
								hostR = hostH;
								portR = portH;
							}

							enableAudio = true;
							cameraHID = hostH + "_H";
							cameraRID = hostR + "_R";
							cameraModelIDR = "FOSCAMRTSPMAIN";
							cameraModelIDH = "FOSCAM720";
						} else if (model.startsWith("FI98")) {
							cameraModelH = CameraModelList
									.getInstanceModelByName("FOSCAM720");

							cameraModelR = CameraModelList
									.getInstanceModelByName("FOSCAMRTSPMAIN");

							if (PTZConfigurationNodeToken != null) {
								cameraControlID = CameraControlList.FOSCAM_HD_PTZ;
							} else {
								cameraControlID = CameraControlList.FOSCAM_HD_FIX;
							}
							CameraControlList
									.getInstanceControlByName(cameraControlID);

							if (hostH.equals("")) {
								hostH = hostR;
								portH = portR;
							}

							if (hostR.equals("")) {
								hostR = hostH;
								portR = portH;
							}

							enableAudio = true;
							cameraHID = hostH + "_H";
							cameraRID = hostR + "_R";
							cameraModelIDR = "FOSCAMRTSPMAIN";
							cameraModelIDH = "FOSCAM720";
						} else if (model.startsWith("FI99")) {
							cameraModelH = CameraModelList
									.getInstanceModelByName("FOSCAM720");

							cameraModelR = CameraModelList
									.getInstanceModelByName("FOSCAMRTSPMAIN");

							if (PTZConfigurationNodeToken != null) {
								cameraControlID = CameraControlList.FOSCAM_HD_PTZ;
							} else {
								cameraControlID = CameraControlList.FOSCAM_HD_FIX;
							}
							CameraControlList
									.getInstanceControlByName(cameraControlID);

							if (hostH.equals("")) {
								hostH = hostR;
								portH = portR;
							}

							if (hostR.equals("")) {
								hostR = hostH;
								portR = portH;
							}

							enableAudio = true;
							cameraHID = hostH + "_H";
							cameraRID = hostR + "_R";
							cameraModelIDR = "FOSCAMRTSPMAIN";
							cameraModelIDH = "FOSCAM720";
						} else if (model.startsWith("FI89")) {
							cameraModelH = CameraModelList
									.getInstanceModelByName("FOSCAM576");

							if (PTZConfigurationNodeToken != null) {
								cameraControlID = CameraControlList.FOSCAM_LR_PTZ;
							} else {
								cameraControlID = CameraControlList.FOSCAM_LR_FIX;
							}
							CameraControlList
									.getInstanceControlByName(cameraControlID);

							cameraHID = hostH + "_H";
							cameraRID = hostR + "_R";
							cameraModelIDH = "FOSCAM576";
							// This prefix gets only an HTTP camera on FOSCAM576. Clearing
							// cameraModelR and hostR keeps the RTSP block below from adding one.
							cameraModelR = null;
							hostR = "";
						}
						//
						// Heden Model
						//
						else if (model.indexOf("C5F0S7Z0N0P0L0") >= 0) {
							// For a model containing this literal, the HTTP camera uses HEDEN720
							// and the RTSP camera HEDENRTSP11, always with HEDEN_HD_FIX control.
							cameraModelH = CameraModelList
									.getInstanceModelByName("HEDEN720");
							cameraModelIDR = "HEDENRTSP11";
							cameraModelR = CameraModelList
									.getInstanceModelByName("HEDENRTSP11");

							cameraControlID = CameraControlList.HEDEN_HD_FIX;
							CameraControlList
									.getInstanceControlByName(cameraControlID);

							if (hostH.equals("")) {
								hostH = hostR;
								portH = portR;
							}

							if (hostR.equals("")) {
								hostR = hostH;
								portR = portH;
							}

							enableAudio = true;
							cameraHID = hostH + "_H";
							cameraRID = hostR + "_R";
							cameraModelIDH = "HEDEN720";
						}

						else {
							// Unknown models get models under the generated ids, but only for
							// streams whose URI has the matching scheme. The model is built the
							// same way whether it is added or updated, so a rescan refreshes its
							// URLs. Without an http URI, cameraModelH stays null and no HTTP
							// camera is added; the same holds for RTSP.
							if (httpUrl != null && httpUrl.startsWith("http://")) {
								if (CameraModelList
										.getInstanceModelByName(cameraModelIDH) == null) {
									cameraModelH = new CameraModel(
											cameraModelIDH, "Generated",
											mainUrl, httpVideoUrl, enableAudio);

									CameraModelList.getInstanceAddModel(cameraModelH);
								} else {
									cameraModelH = new CameraModel(
											cameraModelIDH, "Generated",
											mainUrl, httpVideoUrl, enableAudio);
									CameraModelList.getInstanceUpdateModel(cameraModelH);
								}
							}
							if (rtspUrl != null && rtspUrl.startsWith("rtsp://")) {
								if (CameraModelList
										.getInstanceModelByName(cameraModelIDR) == null) {
									cameraModelR = new CameraModel(
											cameraModelIDR, "Generated",
											mainUrl, rtspVideoUrl, enableAudio);

									CameraModelList.getInstanceAddModel(cameraModelR);
								} else {
									cameraModelR = new CameraModel(
											cameraModelIDR, "Generated",
											mainUrl, rtspVideoUrl, enableAudio);
									CameraModelList.getInstanceUpdateModel(cameraModelR);
								}
							}
						}
					}

					add = true;
					// Before each camera is written, CameraList is asked whether the service host
					// is already known. With ignoreExisting set, a known host is only logged as
					// ignored.
					boolean containIP = CameraList.getInstanceContainsIP(
							httpHost, false);
					if (cameraModelH != null && !hostH.equals("") && add) {
						if (containIP && ignoreExisting) {
							add = false;
							logString += "Address : "
									+ httpHost
									+ " - Port : "
									+ httpPort
									+ " - Http Ignored"
									+ "\r\n";
						}

						if (add) {
							logString += "Address : " + httpHost + " - Port : "
									+ httpPort + "\r\n";
							logString += "- Manufacturer : " + manufacturer
									+ " - Model : " + model + "\r\n";

							logString += "- Http Video Stream : " + httpUrl
									+ "\r\n";
							logString += "- Rtsp Video Stream : " + rtspUrl
									+ "\r\n";

							// The same stream host and port are passed twice to the constructor,
							// together with the scan credentials.
							Camera camera = new Camera(cameraHID,
									cameraModelIDH, cameraControlID, hostH,
									portH, hostH, portH,
									scanUsername, scanPassword);

							camera.setDescription("Manufacturer : "
									+ manufacturer + " - Model : " + model
									+ " - FirmwareVersion : " + firmwareVersion
									+ " - HardwareId : " + hardwareId);

							CameraList.getInstanceUpdateCamera(camera);
						}
					}

					add = true;
					// The RTSP check and its log line use the ONVIF service host and port, not
					// hostR and portR.
					containIP = CameraList.getInstanceContainsIP(httpHost, true);
					if (cameraModelR != null && !hostR.equals("") && add) {
						if (containIP && ignoreExisting) {
							add = false;
							logString += "Address : "
									+ httpHost
									+ " - Port : "
									+ httpPort
									+ " - Rtsp Ignored"
									+ "\r\n";
						}

						if (add) {
							Camera camera = new Camera(cameraRID,
									cameraModelIDR, cameraControlID, hostR,
									portR, hostR, portR,
									scanUsername, scanPassword);

							camera.setDescription("Manufacturer : "
									+ manufacturer + " - Model : " + model
									+ " - FirmwareVersion : " + firmwareVersion
									+ " - HardwareId : " + hardwareId);

							camera.setRtspOverTCP(rtspOverTCP);
							camera.setUseLiveView(useLiveView);
							camera.setEnableAudio(enableAudio);
							// Control goes to the HTTP port. portH starts at 80 and only takes a
							// parsed URI port or portR, and a non-positive value falls back to 80.
							if (portH > 0) {
								camera.setIntranetControlPort(portH);
								camera.setInternetControlPort(portH);
							} else {
								camera.setIntranetControlPort(80);
								camera.setInternetControlPort(80);
							}

							CameraList.getInstanceUpdateCamera(camera);
						}
					}
				}
			}
		}

		/**
		 * Decodes each raw reply of the first vendor scan into identity and network fields. It
		 * adds one HTTP camera per reply, using the scan credentials. A fresh decoder object is
		 * made for each entry.
		 */
		private void treatFoscam() {
			List<byte[]> resultList = discovery.getFoscamResults();

			for (int i = 0; i < resultList.size(); i++) {
				FoscamResponse foscamResponse = new FoscamResponse();

				String id = foscamResponse.getID(resultList.get(i));
				String name = foscamResponse.getName(resultList.get(i));
				String ip = foscamResponse.getIP(resultList.get(i));
				int port = foscamResponse.getPort(resultList.get(i));
				String subnetMask = foscamResponse.getSubnetMask(resultList
						.get(i));
				String gateway = foscamResponse.getGateway(resultList.get(i));
				String dns = foscamResponse.getDns(resultList.get(i));
				String version1 = foscamResponse.getVersion1(resultList.get(i));
				String version2 = foscamResponse.getVersion2(resultList.get(i));

				// The description carries both version strings and the id; the subnet, gateway and
				// DNS fields are only logged.
				String description = "";
				description += "HardwareId Version : " + version1;
				description += " - Firmware Version : " + version2;
				description += " - Id : " + id;

				Logger.debug(TAG, "Foscam Camera - Id:" + id + " - Name:"
						+ name + " - http://" + ip + ":" + port);
				Logger.debug(TAG, " - Subnet:" + subnetMask + " - Gateway:"
						+ gateway + " - dns :" + dns);

				boolean containIP = CameraList.getInstanceContainsIP(ip, false);
				boolean add = true;
				if (containIP && ignoreExisting) {
					add = false;
					logString += "Foscam Camera - Id:"
							+ id
							+ " - Name:"
							+ name
							+ " - http://"
							+ ip
							+ ":"
							+ port
							+ " - Ignored"
							+ "\r\n";
				}

				if (add) {
					logString += "Foscam Camera - Id:" + id + " - Name:" + name
							+ " - http://" + ip + ":" + port + "\r\n";

					// The id combines the reported name and IP, so two devices with the same name
					// stay distinct.
					String cameraHID = name + "_" + ip + "_H";
					// The first version string picks the model and control. "1.x", "2.x" or
					// anything starting with "3" get FOSCAM720 with FOSCAM_HD_FIX. "11.x" gets
					// FOSCAM576 with FOSCAM_LR_FIX, since "11.22" does not start with "1.".
					// Anything else gets FOSCAM576 with no control.
					if (version1.startsWith("1.")
						|| version1.startsWith("2.")
						|| version1.startsWith("3")) {
						Camera camera = new Camera(cameraHID, "FOSCAM720",
								CameraControlList.FOSCAM_HD_FIX, ip, port, ip,
								port, scanUsername, scanPassword);

						camera.setDescription(description);

						CameraList.getInstanceUpdateCamera(camera);
					} else if (version1.startsWith("11.")) {
						Camera camera = new Camera(cameraHID, "FOSCAM576",
								CameraControlList.FOSCAM_LR_FIX, ip, port, ip,
								port, scanUsername, scanPassword);

						camera.setDescription(description);

						CameraList.getInstanceUpdateCamera(camera);
					} else {
						Camera camera = new Camera(cameraHID, "FOSCAM576",
								CameraControlList.NO_CONTROL, ip, port, ip,
								port, scanUsername, scanPassword);

						camera.setDescription(description);

						CameraList.getInstanceUpdateCamera(camera);
					}
				}
			}
		}

		/**
		 * Decodes each raw reply of the second vendor scan and adds one HTTP camera on model
		 * HEDEN576 per reply. Its control is picked from the id prefix, and its credentials come
		 * from the reply when present.
		 */
		private void treatHeden() {
			List<byte[]> resultList = discovery.getHedenResults();

			for (int i = 0; i < resultList.size(); i++) {
				HedenResponse hedenResponse = new HedenResponse();

				String id = hedenResponse.getID(resultList.get(i));
				String name = hedenResponse.getName(resultList.get(i));
				String ip = hedenResponse.getIP(resultList.get(i));
				int port = hedenResponse.getPort(resultList.get(i));

				String version1 = hedenResponse.getVersion1(resultList.get(i));
				String version2 = hedenResponse.getVersion2(resultList.get(i));

				String subnetMask = hedenResponse.getSubnetMask(resultList
						.get(i));
				String gateway = hedenResponse.getGateway(resultList.get(i));
				String dns1 = hedenResponse.getDns1(resultList.get(i));
				String dns2 = hedenResponse.getDns2(resultList.get(i));
				String username = hedenResponse.getUsername(resultList.get(i));
				String password = hedenResponse.getPassword(resultList.get(i));

				String description = "";
				description += "HardwareId Version : " + version1;
				description += " - Firmware Version : " + version2;
				description += " - Id : " + id;

				// Credentials from the reply win; a null or empty value falls back to what was
				// typed for the scan.
				if (username == null || "".equals(username)) {
					username = scanUsername;
				}

				if (password == null || "".equals(password)) {
					password = scanPassword;
				}

				// Ids starting with "MSE" or "MCI" get HEDEN_LR_PTZ. Every other id, including a
				// null one, gets HEDEN_LR_FIX, so the "MTE" and "MUI" tests give the same result
				// as the default.
				String cameraControlID = CameraControlList.HEDEN_LR_FIX;
				if (id != null) {
					if (id.startsWith("MSE")) {
						cameraControlID = CameraControlList.HEDEN_LR_PTZ;
					} else if (id.startsWith("MCI")) {
						cameraControlID = CameraControlList.HEDEN_LR_PTZ;
					} else if (id.startsWith("MTE")) {
						cameraControlID = CameraControlList.HEDEN_LR_FIX;
					} else if (id.startsWith("MUI")) {
						cameraControlID = CameraControlList.HEDEN_LR_FIX;
					}
				}

				Logger.debug(TAG, "Heden Camera - Id:" + id + " - Name:" + name
						+ " - http://" + ip + ":" + port);
				Logger.debug(TAG, " - Subnet:" + subnetMask + " - Gateway:"
						+ gateway + " - dns :" + dns1 + "/" + dns2);
				Logger.debug(TAG, " - Username:" + username);

				// With ignoreExisting set, an IP already in CameraList is only logged as ignored,
				// and no camera is written for it.
				boolean containIP = CameraList.getInstanceContainsIP(ip, false);
				boolean add = true;
				if (containIP && ignoreExisting) {
					add = false;
					logString += "Heden Camera - Id:"
							+ id
							+ " - Name:"
							+ name
							+ " - http://"
							+ ip
							+ ":"
							+ port
							+ " - Ignored"
							+ "\r\n";
				}

				if (add) {
					logString += "Heden Camera - Id:" + id + " - Name:" + name
							+ " - http://" + ip + ":" + port + "\r\n";

					String cameraHID = name + "_" + ip + "_H";

					Camera camera = new Camera(cameraHID, "HEDEN576",
							cameraControlID, ip, port, ip, port, username,
							password);

					camera.setDescription(description);
					CameraList.getInstanceUpdateCamera(camera);
				}
			}
		}

		/**
		 * Resets the per-scan state and runs one discovery over the enabled protocols. It then
		 * handles the result lists in a fixed order: ONVIF, first vendor, second vendor, each only
		 * when its flag is set. It always returns true.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.debug(TAG, "doInBackground");
			boolean status = true;

			logString = "";
			cameraModelsList = new ArrayList<CameraModel>();
			camerasList = new ArrayList<Camera>();

			// startAndWait blocks until discovery ends, and the treat methods read its result
			// lists afterwards, so this order must stay.
			discovery = new Discovery(searchOnVif, searchFoscam, searchHeden);

			discovery.startAndWait();

			//
			// Treat OnVif
			//
			if (searchOnVif)
				treatOnVif();

			if (searchFoscam)
				treatFoscam();

			if (searchHeden)
				treatHeden();

			return status;
		}

		/**
		 * Runs on the UI thread after doInBackground, which makes it the place where the log view
		 * is touched. It dismisses the dialog opened by the scan click and replaces the log text
		 * with the accumulated lines.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			Logger.debug(TAG, "onPostExecute");

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Place the text in the widget
			logView.setText(this.logString);
		}
	}

	/**
	 * Handles ids shared by buttons, the options menu and the popup menu, returning true when the
	 * id was handled. Menu ids open the popup menu, save ids show "..." in the log and serialize
	 * the configuration, and other ids return false.
	 */
	public boolean onClickId(int id) {
		boolean ret = false;

		switch (id) {
		case R.id.chonchon:
		case R.id.app_name:
		case R.id.mainmenu:
			Logger.debug(TAG, "Menu Popup");
			PopupDialogFragment df = new PopupDialogFragment();
			df.setMenu(this);
			df.show(getFragmentManager(), "PopupDialogFragment");
			ret = true;
			break;

		case R.id.saveconfig:
		case R.id.save:
			TextView logView = (TextView) findViewById(R.id.logView);
			logView.setText("...");
			MCStorage mcStorage = new MCStorage();
			mcStorage.serializeConfigurationA(OnVifActivity.this);
			ret = true;

			break;

		default:
			break;
		}

		return ret;
	}

	/**
	 * The settings menu is inflated only when the action bar reports the standard menu; returning
	 * true lets the menu be shown either way.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the settings menu when the standard menu is used.

		if (actionBar.getStandardMenu()) {
			getMenuInflater().inflate(R.layout.settings_menu, menu);
		}

		return true;
	}

	/**
	 * The home button opens the same popup as the menu buttons. Every other item goes through
	 * onClickId, whose result tells the framework whether it was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean stat = false;

		int id = item.getItemId();
		if (id == android.R.id.home) {
			Logger.debug(TAG, "Menu Popup");
			PopupDialogFragment df = new PopupDialogFragment();
			df.setMenu(this);
			df.show(getFragmentManager(), "PopupDialogFragment");
			return true;
		} else {
			stat = this.onClickId(item.getItemId());
		}

		return stat;
	}

	/**
	 * A LEAVE choice does nothing; any other selection is handled as a click id by onClickId.
	 */
	@Override
	public void onPopupDialogSelection(DialogFragment dialog, int selection) {
		Logger.debug(TAG, "onPopupDialogSelection : " + selection);

		switch (selection) {
		case PopupDialogFragment.LEAVE:
			break;

		default:
			this.onClickId(selection);
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Returning false leaves touch events unconsumed, so the views keep their normal handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
