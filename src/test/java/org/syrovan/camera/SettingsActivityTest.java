/*
 * Drives the settings screens from the main screen to SettingsActivity and into the camera, model
 * and control editors, then checks the lists and spinners afterwards. open presses a button on the
 * caller, checks which editor it started for result and with what request code, then runs that
 * editor. back finishes the editor and delivers a cancelled result, and that return alone is what
 * the caller reacts to in these tests. Other tests check that a model in use is not removed and
 * that the timeout and text size saved in French notation reach Config. They also check that
 * loading the configuration from the main menu or from About restores a camera removed in Settings
 * without saving.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControl;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModel;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.live.LiveUtilsBase;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
	}

	/**
	 * A null intent is accepted, used for screens the tests open directly.
	 */
	private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// Press the button: the editor it opens runs, and its result comes back to the caller
	private static <T extends Activity> T open(Activity caller, int button, Class<T> editorClass, int requestCode) {
		caller.findViewById(button).performClick();
		// If the click started nothing for result, started is null and the next line throws.
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(editorClass.getName(), started.intent.getComponent().getClassName());
		// Each caller asserts its request code: 12 for the camera editor, 10 for the model editor,
		// 11 for the control editor.
		assertEquals(requestCode, started.requestCode);
		return start(editorClass, started.intent);
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void back(Activity caller, Activity editor) {
		editor.finish();
		// The editor's own intent stands as the request, and with RESULT_CANCELED and no data the
		// caller can only react to the return itself.
		shadowOf(caller).receiveResult(editor.getIntent(), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addsACameraThroughItsEditor() {
		MjpegActivity main = start(MjpegActivity.class, null);
		// The menu action is called through onClickId with its id, as a menu selection would be.
		main.onClickId(R.id.settings);
		Intent settingsIntent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = start(SettingsActivity.class, settingsIntent);

		CameraSettingsActivity editor = open(settings, R.id.addcamera, CameraSettingsActivity.class, 12);
		// With no camera configured, the editor proposes CAMERA_0 as the name.
		assertEquals("CAMERA_0", ((TextView) editor.findViewById(R.id.nameedit)).getText().toString());
		type(editor, R.id.nameedit, "garden");
		type(editor, R.id.intranethostedit, "127.0.0.1");
		type(editor, R.id.intranetportedit, "8081");
		((Spinner) editor.findViewById(R.id.models)).setSelection(CameraModelList.getInstanceModelIndex(CameraModelList.HEDEN720) + 1);
		((Spinner) editor.findViewById(R.id.controls)).setSelection(CameraControlList.getInstanceControlIndex(CameraControlList.HEDEN_HD_PTZ) + 1);
		// Both editor spinners above were set to the list index plus one, so each has one entry
		// ahead of the list's items.
		editor.findViewById(R.id.save).performClick();
		back(settings, editor);

		// In Settings the new camera sits at position 0, while on the main screen it comes at
		// position 1, after the leading entry.
		assertEquals("garden", ((Spinner) settings.findViewById(R.id.cameras)).getItemAtPosition(0));
		Camera camera = CameraList.getCameraByNum(0);
		assertEquals("127.0.0.1", camera.getIntranetHost());
		assertEquals(Integer.valueOf(8081), camera.getIntranetPort());
		assertEquals(CameraModelList.HEDEN720, camera.getCameraModel().getName());
		assertEquals(CameraControlList.HEDEN_HD_PTZ, camera.getCameraControl().getName());

		// The cancelled result under the settings intent is what makes the main screen show the
		// new camera's button and spinner entry.
		shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("G", ((Button) main.findViewById(R.id.button01)).getText().toString());
		assertEquals("garden", ((Spinner) main.findViewById(R.id.cameras)).getItemAtPosition(1));
	}

	@Test
	public void addsAModelAndAControlThroughTheirEditors() {
		SettingsActivity settings = start(SettingsActivity.class, null);

		CameraModelSettingsActivity modelEditor = open(settings, R.id.addmodel, CameraModelSettingsActivity.class, 10);
		type(modelEditor, R.id.nameedit, "yard");
		type(modelEditor, R.id.photourledit, "http://{host}:{port}/snap.jpg");
		type(modelEditor, R.id.videowidthedit, "800");
		modelEditor.findViewById(R.id.save).performClick();
		back(settings, modelEditor);
		Spinner models = settings.findViewById(R.id.models);
		// A newly saved model is appended, so it is the spinner's last item.
		assertEquals("yard", models.getItemAtPosition(models.getCount() - 1));
		CameraModel model = CameraModelList.getInstanceModelByName("yard");
		assertEquals("http://{host}:{port}/snap.jpg", model.getCameraPhotoUrls().getUrl());
		assertEquals(Integer.valueOf(800), model.getCameraVideoUrls().getWidth());
		// Only the width was typed, so the height of 480 comes from the editor's default.
		assertEquals(Integer.valueOf(480), model.getCameraVideoUrls().getHeight());

		CameraControlSettingsActivity controlEditor = open(settings, R.id.addcontrol, CameraControlSettingsActivity.class, 11);
		type(controlEditor, R.id.nameedit, "yardptz");
		type(controlEditor, R.id.upstartedit, "http://{host}:{port}/ptz.cgi?up");
		type(controlEditor, R.id.upstopedit, "http://{host}:{port}/ptz.cgi?stop");
		controlEditor.findViewById(R.id.save).performClick();
		back(settings, controlEditor);
		Spinner controls = settings.findViewById(R.id.controls);
		assertEquals("yardptz", controls.getItemAtPosition(controls.getCount() - 1));
		CameraControl control = CameraControlList.getInstanceControlByName("yardptz");
		assertEquals("http://{host}:{port}/ptz.cgi?up", control.getCameraMove().getCameraUp().getStartUrl());
		assertEquals("http://{host}:{port}/ptz.cgi?stop", control.getCameraMove().getCameraUp().getStopUrl());
	}

	@Test
	public void refusesToRemoveAModelInUse() {
		CameraList.getInstanceAddCamera(new Camera("porch", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, "127.0.0.1", 80, "", 0, "admin", "pw"));
		SettingsActivity settings = start(SettingsActivity.class, null);
		((Spinner) settings.findViewById(R.id.models)).setSelection(CameraModelList.getInstanceModelIndex(CameraModelList.HEDEN576));
		// Here the model spinner is set to the plain list index, without the +1 used in the camera
		// editor's spinner.
		settings.findViewById(R.id.removemodel).performClick();
		// Confirms the removal dialog; the refusal then shows only as a toast and the model stays
		// in the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Model in use, not deleted", ShadowToast.getTextOfLatestToast());
		assertNotNull(CameraModelList.getInstanceModelByName(CameraModelList.HEDEN576));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "fr-rFR")
	public void saveWritesTheTimeoutAndTextSizeIntoConfig() {
		// The fr-rFR qualifier gives a French locale, so the text size shows "24,0" and "30,0"
		// must be read as 30.0.
		SettingsActivity settings = start(SettingsActivity.class, null);
		type(settings, R.id.sockettimeoutedit, "4321");
		assertEquals("24,0", ((TextView) settings.findViewById(R.id.textsizeedit)).getText().toString());
		type(settings, R.id.textsizeedit, "30,0");
		settings.findViewById(R.id.save).performClick();
		assertEquals(Integer.valueOf(4321), Config.getInstanceSocketTimeOutMillis());
		// A delta of 0 requires the stored value to be exactly 30.0.
		assertEquals(30.0f, Config.getInstanceTextSize(), 0);
	}

	// Two cameras saved, the last one removed in Settings without saving: the main screen shows the first one only
	private static MjpegActivity mainShowingOneOfTwoSavedCameras() {
		CameraList.getInstanceAddCamera(new Camera("quay", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, "127.0.0.1", 80, "", 0, "admin", "pw"));
		CameraList.getInstanceAddCamera(new Camera("attic", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, "127.0.0.1", 80, "", 0, "admin", "pw"));
		MjpegActivity main = start(MjpegActivity.class, null);
		// saveconfig stores both cameras before Settings removes one, which it then does not save.
		main.onClickId(R.id.saveconfig);
		main.onClickId(R.id.settings);
		SettingsActivity settings = start(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
		((Spinner) settings.findViewById(R.id.cameras)).setSelection(1);
		// Position 1 is "attic", the second camera added.
		settings.findViewById(R.id.removecamera).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		back(main, settings);
		// Two entries: the leading item plus "quay", so "attic" is gone from the main screen.
		assertEquals(2, ((Spinner) main.findViewById(R.id.cameras)).getCount());
		return main;
	}

	// After loading the configuration, the last camera's button selects it in the camera list
	private static void pickTheLastCamera(MjpegActivity main) {
		// button02 is the second camera's button, so the click only finds "attic" once the
		// configuration has been loaded back.
		main.findViewById(R.id.button02).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("attic", ((Spinner) main.findViewById(R.id.cameras)).getSelectedItem());
	}

	@Test
	public void loadconfigFromTheMainMenuShowsEverySavedCamera() {
		MjpegActivity main = mainShowingOneOfTwoSavedCameras();
		// Loading the configuration from storage restores "attic", which was saved before its
		// removal.
		main.onClickId(R.id.loadconfig);
		pickTheLastCamera(main);
	}

	@Test
	public void aboutShowsTheNativeVersionAndLoadsTheConfiguration() {
		MjpegActivity main = mainShowingOneOfTwoSavedCameras();
		main.onClickId(R.id.about);
		AboutActivity about = start(AboutActivity.class, shadowOf(main).getNextStartedActivity());
		String version = ((TextView) about.findViewById(R.id.version)).getText().toString();
		// The About screen must show exactly the version LiveUtilsBase returns, and it must start
		// with MCRTSPClient.
		assertEquals(new LiveUtilsBase().getVersion(), version);
		assertTrue(version.startsWith("MCRTSPClient"));

		about.onClickId(R.id.mainmenu);
		shadowOf(Looper.getMainLooper()).idle();
		// Picks the first entry of the dialog opened by mainmenu; the test expects that entry to
		// load the saved configuration, so "attic" is back at index 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("attic", CameraList.getCameraByNum(1).getName());
		back(main, about);
		pickTheLastCamera(main);
	}
}
