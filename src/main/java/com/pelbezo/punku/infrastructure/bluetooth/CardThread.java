/*
 * Runs a Bluetooth session with a door's device on its own thread. run opens the link through the
 * IHLSP using the door's MAC address, keeps the IBFTP it returns, and closes the link again. The
 * progress getters forward to that IBFTP, and failures are reported through errorCode and
 * errorMessage.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

import android.app.Activity;

import com.pelbezo.punku.domain.model.locacion.Puerta;

public class CardThread extends TransferThread {
	Activity activity;
	Puerta puerta;
	private IBFTP bftp;
	private IHLSP hlsp;
	private String errorMessage;
	private int currentStep;
	private int totalStep;

	public int getCurrentStep() {
		return currentStep;
	}

	public int getTotalStep() {
		return totalStep;
	}

	@Override
	public int getCurrentSize() {
		// Before run sets bftp the call fails, the exception is swallowed, and 0 is returned.
		int tmpSize = 0;
		try {
			tmpSize = bftp.getCurrentSize();
		} catch (Exception e) {
		}
		return tmpSize;
	}

	@Override
	public int getTotalSize() {
		int tmpSize = 0;
		try {
			tmpSize = bftp.getTotalSize();
		} catch (Exception e) {
		}
		return tmpSize;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public CardThread(Activity activity, Puerta puerta, IHLSP hlsp) {
		this.activity = activity;
		this.puerta = puerta;
		this.hlsp = hlsp;
	}

	@Override
	public void run() {
		// Any exception sets errorCode to 1 and keeps its message; if openBT throws, closeBT is
		// not called.
		errorCode = 0;
		try {
			currentStep = 1;
			totalStep = 1;
			bftp = hlsp.openBT(activity, puerta.getDireccionMAC());
			
			hlsp.closeBT();
		} catch (Exception e) {
			errorCode = 1;
			errorMessage = e.getMessage();
		}
	}
}
