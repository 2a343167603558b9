// Replacement for the old AWS Android SDK's S3 TransferManager (outside code that can't be had).
// An upload is really carried out, into a folder on this machine: the object is written to
// <s3.bucketFolder>/<bucket>/<key>, where the system property s3.bucketFolder defaults to
// <java.io.tmpdir>/s3. The request's progress listener hears STARTED, the bytes as they are
// written, then COMPLETED or FAILED, as from the real service, and like it not at once.
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransferManager {
	public TransferManager(AWSCredentials credentials) {
	}

	public Upload upload(final PutObjectRequest request) {
		final Upload upload = new Upload();
		final File source = request.getFile();
		upload.getProgress().setTotalBytesToTransfer(source.length());
		final ProgressListener listener = request.getGeneralProgressListener();
		upload.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// a request's round trip: the caller holds the Upload before the first event
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				listener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_STARTED_EVENT));
				try {
					File folder = new File(System.getProperty("s3.bucketFolder", System.getProperty("java.io.tmpdir") + "/s3"), request.getBucketName());
					folder.mkdirs();
					InputStream in = new FileInputStream(source);
					OutputStream out = new FileOutputStream(new File(folder, request.getKey()));
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							upload.getProgress().updateProgress(n);
							listener.progressChanged(new ProgressEvent(ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT, n));
						}
					} finally {
						in.close();
						out.close();
					}
				} catch (Exception e) {
					upload.exception = e;
					listener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_FAILED_EVENT));
					return;
				}
				listener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_COMPLETED_EVENT));
			}
		});
		upload.thread.start();
		return upload;
	}
}
