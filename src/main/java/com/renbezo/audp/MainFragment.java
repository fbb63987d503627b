/*
 * Shows the main menu layout and, on each resume, wires the activity's send and receive buttons to
 * replace the R.id.fragment container with a SendFragment or ReceiveFragment. Each switch goes on
 * the back stack, so Back returns here. Destroying this fragment finishes its host activity.
 */
package com.renbezo.audp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class MainFragment extends Fragment {
	private Button receiveButton;
	private Button sendButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main1, container, false);
    }
  
	/**
	 * Looks the buttons up through requireActivity() and wires them to fill R.id.fragment.
	 */
	@Override
    public void onResume() {
		super.onResume();
		// The buttons come from the activity's view hierarchy rather than this fragment's view, so
		// they must be present there by onResume; each resume sets fresh listeners over the old
		// ones.
		sendButton = (Button) requireActivity().findViewById(R.id.btn_main_send);
		receiveButton = (Button) requireActivity().findViewById(R.id.btn_main_recv);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment, new SendFragment());
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		receiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment, new ReceiveFragment());
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	/**
	 * Finishes the host returned by requireActivity() after the superclass call.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		requireActivity().finish();
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
}
