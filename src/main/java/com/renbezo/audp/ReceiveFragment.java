/*
 * Turns an entered code into an incoming file transfer, in two network steps and a confirmation. A
 * tap on the receive button runs requestTicket, which looks the code up on a background task. On
 * success, receiveFiles starts a ReceiveTicketReceiver and waits for its broadcast callback, and
 * showReceiveConfirm then asks the user before ReceiveFilesReceiver starts. Both steps share the
 * progressDialog field: each step shows a dialog, and that step's callbacks dismiss it. onResume
 * wires the views, prefills the code from the "code" argument and asks for storage write
 * permission; if that permission is refused, the screen closes.
 */
package com.renbezo.audp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.protocol.TicketResponse;
import net.ellazo.client.TicketGetClient;
import com.renbezo.audp.broadcast.ReceiveFilesReceiver;
import com.renbezo.audp.broadcast.ReceiveTicketReceiver;
import com.renbezo.audp.broadcast.TaskBroadcasts;

import java.io.File;

public class ReceiveFragment extends Fragment {

	/**
	 * Both views are looked up from the activity in onResume, so they are null until the first
	 * resume.
	 */
	private EditText codeInput;
	private Button recvButton;

	/**
	 * Reassigned by each request step; every dismiss call acts on whichever dialog was shown last.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Parses the ticket JSON into a TicketResponse, and the prompt names only the file of the
	 * first entry in paths.
	 */
	private void showReceiveConfirm(String receiveData, final String peer, final String peerUsername) {
		final TicketResponse resp = new TicketResponse();
		resp.parseJson(receiveData);
		new AlertDialog.Builder(getContext())
	        .setTitle("Receive")
	        .setMessage(String.format("Receive %s from %s?", 
	        		new File(resp.paths.get(0)).getName(), peerUsername))
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// A failure to start the transfer shows the error and keeps this screen open;
	            	// only a successful start pops the fragment.
	            	try {
						new ReceiveFilesReceiver(resp, peer, peerUsername).start(getContext());
					} catch (Throwable t) {
						RenbezoUtils.showError(getContext(), t);
						return;
					}
	            	closeScreen();
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            // Cancel leaves the screen without starting anything.
	            public void onClick(DialogInterface dialog, int which) {
	            	closeScreen();
	            }
	        })
	        .show();
	}
	
	/**
	 * The second step, run with the peer identity returned by the ticket lookup. The callback's
	 * raw response string is logged and handed to showReceiveConfirm, and an error string is shown
	 * in an alert. If the receiver cannot be created or started, the error is shown and no
	 * progress dialog opens.
	 */
	private void receiveFiles(String code, String peer, String peerUsername, String peerComputer) {
		//UI, request start
		try {
			ReceiveTicketReceiver receiver = new ReceiveTicketReceiver(code, peer, peerUsername, peerComputer);
			receiver.start(getContext(), new TaskBroadcasts.Callback() {
				@Override
				public void onSuccess(String response) {
					//UI, start success
					progressDialog.dismiss();
					RenbezoUtils.logger.info(response);
					// peerUsername is the sender shown in the prompt and passed to the transfer.
					showReceiveConfirm(response, peer, peerUsername);
				}

				@Override
				public void onError(String error) {
					//UI, start error
					progressDialog.dismiss();
					new AlertDialog.Builder(getContext())
				        .setTitle("Receive Error")
				        .setMessage(error)
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            }
				        })
				        .show();
				}
				
			});
		}
		catch (Throwable t) {
			RenbezoUtils.showError(getContext(), t);
			return;
		}

		// The dialog is cancelable, but cancelling only hides it; the receiver already started is
		// left running.
		progressDialog = ProgressDialog.show(requireActivity(), 
				"Receiving code...", null, true, true,
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});

	}
	
	/**
	 * Pops the back stack, returning to the screen that added this fragment.
	 */
	private void closeScreen() {
		requireActivity().getSupportFragmentManager().popBackStack();
	}
	
	/**
	 * uuid and username come from the stored preferences. The entered code may be empty
	 * and is sent as is.
	 */
	private void requestTicket() {
		// Captured as final so the background task and receiveFiles both use the same code.
		final String code = codeInput.getText().toString();
		final String uuid = Prefs.getPrefString(getContext(), R.string.prefs_uuid);
		final String username = Prefs.getPrefString(getContext(), R.string.prefs_username);

		// TaskBroadcasts is registered with the context before the lookup starts; receiveFiles
		// later waits on a TaskBroadcasts.Callback.
		com.renbezo.audp.broadcast.TaskBroadcasts.register(getContext());
		final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			
			// Written on the background thread and read in onPostExecute, which AsyncTask runs on
			// the main thread after doInBackground returns.
			TicketGetClient.TicketGetResult result;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				TicketGetClient client = new TicketGetClient();
				result = client.getTicket(uuid, username, code);
				return result.isSuccess();
			}
			
			@Override
			protected void onPostExecute(Boolean res) {
				progressDialog.dismiss();
				// On failure the error is logged and described in an alert. On success, the
				// lookup's uuid, userName and computerName become the peer for receiveFiles, along
				// with the same code.
				if (!res) {
					RenbezoUtils.logger.throwing("RecvActivity", "getTicket", result.error);
					new AlertDialog.Builder(getContext())
			        .setTitle("Receive Error")
			        .setMessage(result.describe())
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            }
			        })
			        .show();
				}
				else {
					//init receive flow
					receiveFiles(code, result.uuid, result.userName, result.computerName);
				}
			}
		}; 
		// Cancelling cancels the task with interruption; a cancelled AsyncTask skips
		// onPostExecute, so no result dialog or second step follows.
		progressDialog = ProgressDialog.show(requireActivity(), "Receiving code...", null, true, true,
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						task.cancel(true);	
					}
				});
		task.execute();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recv, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Views are found through the activity rather than the fragment's own view, and the click
		// listener is set again on each resume.
		codeInput = (EditText) requireActivity().findViewById(R.id.recv_code);
		recvButton = (Button) requireActivity().findViewById(R.id.btn_recv);
		
		recvButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestTicket();
			}
		});
		
		// A "code" argument prefills the input; if the key is absent, the text is set to null and
		// the field shows empty.
		Bundle bundle = getArguments();
		if (bundle != null) {
			codeInput.setText(bundle.getString("code", null));
		}
		
		//check that storage permission is granted
		try {
	    	// Request code 2 links this request to onRequestPermissionsResult. While permission is
	    	// missing, the method returns right after asking.
	    	if (!(androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
	                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
	                android.content.pm.PackageManager.PERMISSION_GRANTED)) {
	    		//request that permission
	    		androidx.core.app.ActivityCompat.requestPermissions(requireActivity(),
	                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
        // Only request code 2 is handled. An empty result from a cancelled dialog, or a denial,
        // closes the screen; a grant leaves it open.
        switch (requestCode) {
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
