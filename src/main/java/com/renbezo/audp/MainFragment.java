package com.renbezo.audp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import b.h.a.n;

public class MainFragment extends b.h.a.d_2 {
	private Button receiveButton;
	private Button sendButton;
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main1, container, false);
    }
  
	/**
	 * Looks the buttons up through d() and wires them to fill R.id.fragment.
	 */
	@Override
    public void N() {
		super.K();
		sendButton = (Button) d().findViewById(R.id.btn_main_send);
		receiveButton = (Button) d().findViewById(R.id.btn_main_recv);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A fresh SendFragment is created on every click, so no state carries over between
				// visits.
				n transaction = d().d().a();
				transaction.a(R.id.fragment, new SendFragment());
				transaction.a((String) null);
				transaction.a();
			}
		});
		receiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				n transaction = d().d().a();
				transaction.a(R.id.fragment, new ReceiveFragment());
				transaction.a((String) null);
				transaction.a();
			}
		});
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
    }
	/**
	 * Finishes the host returned by d() after the superclass call.
	 */
	@Override
	public void K() {
		super.K();
		d().finish();
	}
	@Override
	public void a(Context context) {
		super.a(context);
	}
}
