// Replacement for the old AWS Android SDK's S3 Upload (outside code that can't be had); see
// TransferManager beside it.
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.services.s3.transfer.TransferProgress;

public class Upload {
	private final TransferProgress progress = new TransferProgress();
	Thread thread;
	volatile Exception exception;

	public TransferProgress getProgress() {
		return progress;
	}

	/**
	 * The listener hears FAILED on the transfer thread, which has already set the exception.
	 */
	public Exception waitForException() throws InterruptedException {
		if (Thread.currentThread() != thread)
			thread.join();
		return exception;
	}
}
