/*
 * Collects files, folders and a recipient email, then creates a transfer ticket for them. Picked
 * or shared files go into selectedFiles, which is also the backing list of fileAdapter, so adding
 * or removing through the adapter keeps the list and the ListView in step. The send button runs
 * confirmSend, which checks the email and the file list and asks for an optional message.
 * createAndSendTicket then calls TicketCreateClient on a background task, and on success stores
 * the ticket name, the recipient and the file paths through Prefs. Contact picking and storage
 * access use runtime permissions with request codes 1 and 2.
 */
package com.renbezo.audp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.common.hashing.InputValidator;
import net.ellazo.client.TicketCreateClient;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class SendFragment extends Fragment {

	private Button sendButton,
			addFilesButton,
			addFoldersButton,
			contactsButton;
	private EditText emailInput;
	private ListView fileList;

	private ArrayAdapter<FileItem> fileAdapter;

	private ProgressDialog progressDialog;
	/**
	 * Backing list of fileAdapter. The adapter's add and remove change this list directly, which
	 * is why changes go through the adapter: that way the ListView is refreshed as well.
	 */
	private List<FileItem> selectedFiles = new ArrayList<FileItem>();

	/**
	 * Set by the contact picker and when state is saved; confirmSend and createAndSendTicket read
	 * the input field instead.
	 */
	private String email = "";

	/**
	 * Items shared into the app, read in onResume; the no-argument constructor leaves it null.
	 */
	private ClipData shareData;

	public SendFragment() {
		this(null);
	}
	
	public SendFragment(ClipData shareData) {
		this.shareData = shareData;
	}

	/**
	 * Wraps a File so the list shows only its name. Equality compares the File, so contains checks
	 * match entries by path.
	 */
	private static class FileItem {

		File file;

		public FileItem(File f) {
			file = f;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof FileItem && file.equals(((FileItem) o).file);
		}

		@Override
		public String toString() {
			return file.getName();
		}
	}

	//read email from the picked contact
	private void readContactEmail(Intent data) {
		// Queries the picked contact URI and reads Email.DATA from the first row. Any exception,
		// such as one from a null cursor or an empty result, is shown as an error, and the field
		// is left unchanged.
		Cursor cursor = null;
		try {
			final Uri uri = data.getData();
			cursor = getContext().getContentResolver().query(
					uri, 
					null, null, null, null);
			cursor.moveToFirst();
			final int column = cursor.getColumnIndex(
					ContactsContract.CommonDataKinds.Email.DATA);

			email = cursor.getString(column);
			emailInput.setText(email);
		} catch (Exception e) {
			RenbezoUtils.showError(getContext(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void focusAndShowKeyboard(EditText ctrl) {
		ctrl.requestFocus();
		((InputMethodManager) requireActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).showSoftInput(ctrl, 
						android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
	}

	private void pickFiles() {
		ChooserDialog dialog = new ChooserDialog();
		dialog.with(getContext());
		// The filter hides entries already in selectedFiles, so the same path cannot be added
		// twice from the chooser.
		dialog.withFilter(false, true,
				new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						return !selectedFiles.contains(new FileItem(pathname));
					}
				});
		dialog.withStartFile(Environment.getExternalStorageDirectory().getAbsolutePath());
		dialog.withChosenListener(new ChooserDialog.Result() {

			@Override
			public void onChoosePath(String path, File pathFile) {
				// Adding through the adapter appends to selectedFiles and refreshes the list.
				fileAdapter.add(new FileItem(pathFile));
			}

		});
		dialog.build();
		dialog.show();
	}

	private void createAndSendTicket(final String message) {
		com.renbezo.audp.broadcast.TaskBroadcasts.register(getContext());
		// The address is lower-cased here, so the request and the stored record both use the
		// lower-case form.
		final String email = emailInput.getText().toString().toLowerCase();
		final String uuid = Prefs.getPrefString(getContext(), R.string.prefs_uuid);
		final String username = Prefs.getPrefString(getContext(), R.string.prefs_username);

		//launch create-send request
		final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			// Filled on the background thread and read in onPostExecute on the main thread.
			TicketCreateClient.TicketCreateResult result;

			@Override
			protected Boolean doInBackground(Void... params) {
				TicketCreateClient client = new TicketCreateClient();
				result = client.createTicket(uuid, username, email, message, true);
				return result.isSuccess();
			}

			@Override
			protected void onPostExecute(Boolean res) {
				//finish, show result
				progressDialog.dismiss();
				// A failure is only logged at this point; the dialog below shows result.describe()
				// as its message.
				if (!result.isSuccess()) {
					RenbezoUtils.logger.throwing("SendActivity", "createTicket", result.error);
				}
				else {
					//save the ticket and the selected files
					Prefs.StoredData data = new Prefs.StoredData();
					data.fileName = result.ticketName;
					data.userName = email;
					data.entries = new ArrayList<>();
					for (FileItem item: selectedFiles) {
						data.entries.add(item.file.getAbsolutePath());
					}
					Prefs.writeStoredData(getContext(), data);
				}

				// The success text shows the ticket name as the code the recipient uses to
				// receive.
				String m = res ?
						"Code to receive files is " + result.ticketName + 
						".\nAn email with this code was sent to " + email +
						".\nPlease leave your phone online to allow secure peer-to-peer connection."
						: result.describe();
				new AlertDialog.Builder(getContext())
				.setTitle("Send Files")
				.setMessage(m)
				.setIcon(res ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK closes the screen only after success; after a failure the selections
						// stay, so the user can try again.
						if (res) {
							closeScreen();
						}
					}
				})
				.show();
			}
		}; 
		// Cancelling the dialog cancels the task with interruption, so onPostExecute does not run
		// and nothing is stored.
		progressDialog = ProgressDialog.show(getContext(), "Sending email...", null, true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						task.cancel(true);	
					}
				});
		task.execute();
	}

	private void pickFolders() {
		ChooserDialog dialog = new ChooserDialog();
		dialog.with(getContext());
		// Same as pickFiles except for the first withFilter flag, and chosen paths are added the
		// same way.
		dialog.withFilter(true, true,
				new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						return !selectedFiles.contains(new FileItem(pathname));
					}
				});
		dialog.withStartFile(Environment.getExternalStorageDirectory().getAbsolutePath());
		dialog.withChosenListener(new ChooserDialog.Result() {

			@Override
			public void onChoosePath(String path, File pathFile) {
				fileAdapter.add(new FileItem(pathFile));
			}

		});
		dialog.build();
		dialog.show();
	}

	private void pickContact() {
    	// Without READ_CONTACTS, permission is requested with code 1, and
    	// onRequestPermissionsResult calls this method again after a grant. With it, an email
    	// picker opens under request code 1, and onActivityResult receives the answer.
    	if (!(androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.READ_CONTACTS) == 
                android.content.pm.PackageManager.PERMISSION_GRANTED)) {
    		//request that permission
    		androidx.core.app.ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{android.Manifest.permission.READ_CONTACTS},
                    1);
            
    	}
    	else {
			final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
			startActivityForResult(intent, 1);
    	}
	}
	
	private void closeScreen() {
		requireActivity().getSupportFragmentManager().popBackStack();
	}
	
	private void confirmSend() {
		final String email = emailInput.getText().toString();
		// Validated as typed, before lower-casing. The email check runs first, so an invalid
		// address gets focus even when no files are selected.
		if (!InputValidator.isValidEmail(email)) {
			Toast.makeText(getContext(), "Invalid email", Toast.LENGTH_LONG).show();
			focusAndShowKeyboard(emailInput);
			return;
		}

		//check: no files
		if (selectedFiles.isEmpty()) {
			Toast.makeText(getContext(), "Add files to send", Toast.LENGTH_LONG).show();
			return;
		}

		// The optional message allows up to five lines; an empty message is passed on as an empty
		// string.
		final EditText messageInput = new EditText(getContext());
		messageInput.setSingleLine(false);
		messageInput.setMaxLines(5);
		new AlertDialog.Builder(getContext())
		.setTitle("Send Files")
		.setMessage("About to send files to " + email + ".\nYou can attach short message:")
		.setView(messageInput)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				createAndSendTicket(messageInput.getText().toString());
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.send, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden when the screen appears; focusAndShowKeyboard opens it
		// only after an invalid email.
		requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		sendButton = (Button) requireActivity().findViewById(R.id.btn_send);
		addFilesButton = (Button) requireActivity().findViewById(R.id.btn_add_files);
		addFoldersButton = (Button) requireActivity().findViewById(R.id.btn_add_folders);
		contactsButton = (Button) requireActivity().findViewById(R.id.btn_contacts);
		emailInput = (EditText) requireActivity().findViewById(R.id.send_email);
		fileList = (ListView) requireActivity().findViewById(R.id.list_files);

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmSend();
			}
		});

		addFilesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickFiles();
			}
		});

		addFoldersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickFolders();
			}
		});

		contactsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickContact();
			}
		});

		// Built over selectedFiles again on each resume, so files picked earlier stay listed.
		fileAdapter = new ArrayAdapter<FileItem>(
				getContext(), 
				android.R.layout.simple_list_item_1,
				selectedFiles);
		fileList.setAdapter(fileAdapter);

		// register the file list for the "Remove" context menu
		registerForContextMenu(fileList);

		//shared data not null?
		if (shareData != null) {
			for (int i = 0; i < shareData.getItemCount(); i++) {
				final Uri uri = shareData.getItemAt(i).getUri();
				try {
					final String uriPath = UriUtils.getPath(getContext(), uri);
					if (uriPath == null) { 
						continue;
					}

					FileItem fileItem = new FileItem(new File(uriPath));
					if (!selectedFiles.contains(fileItem)) {
						fileAdapter.add(fileItem);
					}
				} catch (Throwable t) {
					RenbezoUtils.showError(getContext(), new Throwable("Can't share: " + t.getMessage()));
				}
			}

			if(selectedFiles.isEmpty()){
				new AlertDialog.Builder(getContext())
				.setTitle("Send Files")
				.setMessage("Can't send this content")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						requireActivity().finish();
					}
				})
				.show();
			}
		}
		
		//check that storage permission is granted
		try {
	    	// Read permission uses request code 2, which onRequestPermissionsResult handles by
	    	// closing the screen on denial.
	    	if (!(androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
	                android.Manifest.permission.READ_EXTERNAL_STORAGE) == 
	                android.content.pm.PackageManager.PERMISSION_GRANTED)) {
	    		//request that permission
	    		androidx.core.app.ActivityCompat.requestPermissions(requireActivity(),
	                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
	 	                    2);
				return;
	            
	    	}
	    }
	    catch (Throwable t) {
	    	RenbezoUtils.showError(getContext(), t);
	    }		
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add("Remove");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu position indexes selectedFiles directly, because the adapter shows that list in
		// the same order.
		fileAdapter.remove(selectedFiles.get(minfo.position));
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current field text under "emailValue"; onActivityCreated restores it into the
		// email field only.
		email = emailInput.getText().toString();
		outState.putString("emailValue", email);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			email = savedInstanceState.getString("emailValue");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//respond to contact picker
		if (resultCode == android.app.Activity.RESULT_OK) {
 			// Only a successful result for request code 1, the contact picker, is handled;
 			// cancelled picks are ignored.
 			switch (requestCode) {
			case 1:
				readContactEmail(data);
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            	pickContact();
            }
		}
		// Returning here keeps case 1 from falling through into case 2 and closing the screen.
		return;
		// A cancelled or denied storage request closes the screen, because files cannot be picked
		// without it.
		case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length <= 0
                || grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            	closeScreen();
            }
        }
		}
	}
}
