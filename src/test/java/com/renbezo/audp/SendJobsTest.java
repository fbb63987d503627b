/*
 * Drives the send side of AudpActivity on one device: choosing files and folders in the chooser
 * dialogs, sending to the local backend for a receive code, and the refusals that leave the screen
 * as it was. setUp starts the backend, writes a.txt and docs/b.txt under external storage and
 * stores unregistered credentials. Tests that need the backend to accept a send register a user
 * and overwrite those credentials. launch records every activity controller so that tearDown can
 * take each through pause, stop and destroy before Host.stop. RowProvider answers content queries
 * with one fixed row, feeding both the contacts picker and UriUtils' path lookup.
 */
package com.renbezo.audp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.hashing.HashAndNetUtil;
import backend.Backend;
import net.ellazo.client.LoginClient;
import net.ellazo.client.RegisterClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendJobsTest {
	/** A provider that answers a query with one row: the given column and value. */
	public static class RowProvider extends ContentProvider {
		/**
		 * Static so a test can set them before Robolectric.setupContentProvider creates the
		 * provider. Every query, whatever its URI, returns one row with this column and value.
		 * They persist across tests, so each test sets them before registering the provider.
		 */
		static String column, value;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are all ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { column });
			cursor.addRow(new Object[] { value });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Application app;
	private File root;
	/**
	 * Every activity a test launched, so that tearDown can end each lifecycle.
	 */
	private final List<ActivityController<AudpActivity>> controllers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Backend.ensureStarted();
		app = Host.device("device-1");
		root = Environment.getExternalStorageDirectory();
		write(new File(root, "a.txt"));
		write(new File(root, "docs/b.txt"));
		Prefs.saveCredentials(app, "ann@example.com", "key");
	}

	@After
	public void tearDown() {
		for (ActivityController<AudpActivity> controller : controllers)
			controller.pause().stop().destroy();
		Host.stop();
	}

	/**
	 * Creates the parent folders and writes the file's own name as its bytes, so a.txt holds the 5
	 * bytes "a.txt". Returns the file so callers can use it directly.
	 */
	private static File write(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(file.getName().getBytes());
		}
		return file;
	}

	private AudpActivity launch(Intent intent) {
		// setup takes the activity through create, start and resume; the short run afterwards lets
		// queued work settle before the test reads views.
		ActivityController<AudpActivity> controller = Robolectric.buildActivity(AudpActivity.class, intent).setup();
		controllers.add(controller);
		Host.run(100);
		return controller.get();
	}

	/** The main screen's Send, with storage readable. */
	private AudpActivity openSendScreen() {
		// Granted first, so that Send opens the send screen instead of asking for the permission.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		AudpActivity activity = launch(new Intent(app, AudpActivity.class));
		activity.findViewById(R.id.btn_main_send).performClick();
		Host.run(100);
		return activity;
	}

	/**
	 * Uses String.valueOf on each item, so rows compare as shown text, such as "docs/" for a
	 * folder and ".." for the parent.
	 */
	private static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(String.valueOf(adapter.getItem(i)));
		return rows;
	}

	private static List<String> listed(Activity activity) {
		return rows(((ListView) activity.findViewById(R.id.list_files)).getAdapter());
	}

	/** Taps the chooser row with the given text. */
	private static void tap(ListView list, String row) {
		// Fails with the current rows in the message rather than clicking position -1.
		int position = rows(list.getAdapter()).indexOf(row);
		assertTrue(row + " not in " + rows(list.getAdapter()), position >= 0);
		list.performItemClick(null, position, position);
	}

	private static ListView chooser() {
		// The chooser is the latest dialog's custom view, cast to ListView.
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/**
	 * Polls up to 15 seconds because some dialogs appear only after a backend round trip; the
	 * title must match exactly.
	 */
	private static AlertDialog dialogTitled(String title) {
		assertTrue(Host.runUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		}, 15000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sendCreatesAndStoresTheTicket() throws Exception {
		// A registered, logged-in user is needed for the backend to accept the ticket;
		// refusalsBeforeAndFromTheBackendKeepTheScreen shows the setUp credentials being refused.
		String email = BackendJobsTest.newEmail(), key = HashAndNetUtil.saltedHashHex(email, "secret1");
		new RegisterClient().register(Prefs.getUuid(app), email, key, email, "android");
		assertTrue(new LoginClient().login(Prefs.getUuid(app), email, key, null).isSuccess());
		Prefs.saveCredentials(app, email, key);
		AudpActivity activity = openSendScreen();

		activity.findViewById(R.id.btn_add_files).performClick();
		ListView list = chooser();
		// The file chooser opens at the external storage root and shows that path as its title.
		assertEquals(root.getAbsolutePath(), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// In the file chooser, tapping a folder opens it in place, ".." goes up, and tapping a
		// file adds it and closes the dialog.
		tap(list, "docs/");
		assertEquals(Arrays.asList("..", "b.txt"), rows(list.getAdapter()));
		tap(list, "..");
		tap(list, "a.txt");
		activity.findViewById(R.id.btn_add_files).performClick();
		// a.txt is no longer offered once it has been added.
		assertEquals(Arrays.asList("..", "docs/"), rows(chooser().getAdapter()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// In the folder chooser, tapping a folder selects it and the positive button adds it; the
		// list then shows it without the slash.
		activity.findViewById(R.id.btn_add_folders).performClick();
		list = chooser();
		tap(list, "docs/");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
		assertEquals(Arrays.asList("a.txt", "docs"), listed(activity));

		((EditText) activity.findViewById(R.id.send_email)).setText("Bob@Example.com");
		activity.findViewById(R.id.btn_send).performClick();
		AlertDialog confirm = dialogTitled("Send Files");
		((EditText) shadowOf(confirm).getView()).setText("Hi Bob, the photos >>"); // its Base64 holds a '+'
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Code to receive files is "), 15000));
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The code is the text between the fixed prefix and the first '.'.
		String code = message.substring("Code to receive files is ".length(), message.indexOf('.'));
		// The stored data, keyed by the code, holds the lowercased recipient and the absolute
		// paths of the chosen entries in the order they were added.
		Prefs.StoredData stored = Prefs.readStoredData(app, code);
		assertEquals("bob@example.com", stored.userName);
		assertEquals(Arrays.asList(new File(root, "a.txt").getAbsolutePath(), new File(root, "docs").getAbsolutePath()), stored.entries);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		// Closing the code dialog returns to the main screen.
		assertTrue(activity.findViewById(R.id.btn_main_send).isShown());
	}

	@Test
	public void refusalsBeforeAndFromTheBackendKeepTheScreen() throws Exception {
		// Uses setUp's credentials, which were never registered, so the send reaches the backend
		// and is refused there.
		AudpActivity activity = openSendScreen();
		EditText email = activity.findViewById(R.id.send_email);
		email.setText("not an email");
		activity.findViewById(R.id.btn_send).performClick();
		// Local checks run in order, email format before the file list, and report by toast
		// without any dialog.
		assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
		email.setText("bob@example.com");
		activity.findViewById(R.id.btn_send).performClick();
		assertEquals("Add files to send", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btn_add_files).performClick();
		tap(chooser(), "a.txt");
		activity.findViewById(R.id.btn_send).performClick();
		dialogTitled("Send Files").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> "Not logged in".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 15000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		// After the backend refusal the chosen file is still listed.
		assertEquals(Arrays.asList("a.txt"), listed(activity));
	}

	@Test
	public void removeAndContactPickerAndStorageDenial() {
		AudpActivity activity = openSendScreen();
		activity.findViewById(R.id.btn_add_files).performClick();
		tap(chooser(), "a.txt");
		ListView files = activity.findViewById(R.id.list_files);
		// The activity reads the row position from getMenuInfo, so the menu item is overridden to
		// return info for position 0, and its title selects the Remove action.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		RoboMenuItem remove = new RoboMenuItem(app) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		remove.setTitle("Remove");
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, remove);
		assertEquals(0, files.getAdapter().getCount());

		activity.findViewById(R.id.btn_contacts).performClick();
		// Without the contacts permission, the tap requests it and whatever is started for result
		// is not a pick.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNotEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The grant is set on the shadow before the result arrives, so a permission check made
		// then also passes; the pick intent follows.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		RowProvider.column = "data1";
		RowProvider.value = "carol@example.com";
		// The picked contact's URI uses the contacts authority, so RowProvider's data1 value is
		// what fills the email field.
		Robolectric.setupContentProvider(RowProvider.class, "com.android.contacts");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
		assertEquals("carol@example.com", ((EditText) activity.findViewById(R.id.send_email)).getText().toString());

		// Storage denial is checked on a second activity: Send asks for read permission, and a
		// denied result leaves the main screen showing.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		AudpActivity other = launch(new Intent(app, AudpActivity.class));
		other.findViewById(R.id.btn_main_send).performClick();
		Host.run(100);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(other).getLastRequestedPermission().requestedPermissions[0]);
		other.onRequestPermissionsResult(2, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		Host.run(100);
		assertTrue(other.findViewById(R.id.btn_main_send).isShown());
	}

	private Intent share(String action, ClipData clip) {
		Intent intent = new Intent(action).setClass(app, AudpActivity.class).setType("*/*");
		intent.setClipData(clip);
		return intent;
	}

	@Test
	public void sharedFilesOpenTheSendScreen() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The content URI resolves to this file's path through RowProvider's _data column, while
		// the file URI is used as it is; both names are listed.
		File shared = write(new File(root, "shared/photo.jpg"));
		RowProvider.column = "_data";
		RowProvider.value = shared.getAbsolutePath();
		Robolectric.setupContentProvider(RowProvider.class, "media.example");
		ClipData clip = ClipData.newRawUri("files", Uri.fromFile(new File(root, "a.txt")));
		clip.addItem(new ClipData.Item(Uri.parse("content://media.example/images/3")));
		AudpActivity activity = launch(share(Intent.ACTION_SEND_MULTIPLE, clip));
		assertEquals(Arrays.asList("a.txt", "photo.jpg"), listed(activity));

		// An https URI has no local path, so the activity shows a refusal and finishes once the
		// refusal is acknowledged.
		ClipData unusable = ClipData.newRawUri("files", Uri.parse("https://example.com/page"));
		activity = launch(share(Intent.ACTION_SEND, unusable));
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can't send this content", String.valueOf(shadowOf(refusal).getMessage()));
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uriPaths() {
		RowProvider.column = "_data";
		RowProvider.value = "/sdcard/DCIM/x.jpg";
		Robolectric.setupContentProvider(RowProvider.class, "media.example");
		assertEquals("/sdcard/a b.txt", UriUtils.getPath(app, Uri.parse("file:///sdcard/a%20b.txt")));
		assertEquals("/sdcard/DCIM/x.jpg", UriUtils.getPath(app, Uri.parse("content://media.example/images/1")));
		assertNull(UriUtils.getPath(app, Uri.parse("https://example.com/x.jpg")));
		assertNull(UriUtils.getPath(app, Uri.parse("content://nobody.example/1")));
	}
}
