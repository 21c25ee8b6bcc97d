/*
 * Fetches an order's invoice or report as a PDF on a background thread and hands the resulting
 * File, or null on any failure, to a listener. doInBackground builds the local path from
 * result_type, orderId and test_cd, and returns an already stored file if it parses as a valid
 * PDF. Otherwise downloadFileFromServer opens an authorised GET and saveFileOnLocalStorage streams
 * the body to that path while publishing percentage progress. The helpers share lengthOfFile, so
 * the download must run before the save.
 */
package com.valvilio.android.customer.utils;

import android.os.AsyncTask;

import com.valvilio.android.customer.constants.APIRequestFragments;
import com.valvilio.android.customer.constants.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadFileFromServer extends AsyncTask<String, String, File> implements Global, APIRequestFragments {

	private FileDownloadListener listener;

	/* Member data */
	private String fileType;
	private String result_type;
	private String orderId;
	private String test_cd;
	/**
	 * Set from the response's content length, which is -1 when the server does not send one;
	 * saveFileOnLocalStorage reads it to compute progress.
	 */
	private int lengthOfFile;

	/**
	 * Leaves test_cd null, so an "indi_report" built this way is named "Report_<orderId>_null.pdf"
	 * by string concatenation.
	 */
	public DownloadFileFromServer(FileDownloadListener listener, String fileType, String orderId, String result_type) {
		this.listener = listener;
		this.fileType = fileType;
		this.orderId = orderId;
		this.result_type = result_type;
	}

	public DownloadFileFromServer(FileDownloadListener listener, String fileType, String orderId, String test_cd, String result_type) {
		this.listener = listener;
		this.fileType = fileType;
		this.orderId = orderId;
		this.test_cd = test_cd;
		this.result_type = result_type;
	}

	@Override
	protected File doInBackground(String... url) {

		// Only the first URL argument is used; a null or empty one skips all work and yields null.
		if (TextUtils.isNotEmpty(url[0])) {
			/* Build the local file path for the requested result type */
			File fDownloadedFile = null;

			// An unmatched result_type leaves the file null; the write then fails inside
			// saveFileOnLocalStorage and null is returned.
			switch (result_type) {

				case "indi_invoice":
					fDownloadedFile = new File(FileUtils.getStorageLoc(fileType), "Invoice_" + orderId + "_.pdf");
					break;

				case "con_report":
					fDownloadedFile = new File(FileUtils.getStorageLoc(fileType), "FullReport_" + orderId + "_.pdf");
					break;

				case "indi_report":
					fDownloadedFile = new File(FileUtils.getStorageLoc(fileType), "Report_" + orderId + "_" + test_cd + ".pdf");
					break;
			}
			/* File exist in Local storage, get it instead of downloading it*/
			boolean isPDFAlreadyAvailable = FileUtils.isFileAvailableOnLocalStorage(fDownloadedFile) && fileType.equals("pdf") && FileUtils.isFileAValidPDF(fDownloadedFile);
			// The stored copy is reused only when fileType is "pdf" and the file is non-empty and
			// parses as a PDF.
			if (isPDFAlreadyAvailable) {
				return fDownloadedFile;
			} else {
				/* Get InputStream of downloaded file from server */
				InputStream in = downloadFileFromServer(url[0], false, 30, 30);
				/* Save File On Local Storage */
				if (in != null) {
					saveFileOnLocalStorage(in, fDownloadedFile);
					// saveFileOnLocalStorage deletes the file when a write fails, so a missing
					// file here means the save did not complete.
					if (fDownloadedFile != null && !fDownloadedFile.exists()) {
						/* Saving the downloaded file failed */
						fDownloadedFile = null;
					}
				} else {
					/* Download from server failed */
					fDownloadedFile = null;
				}
				return fDownloadedFile;
			}
		} else {
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		if (listener != null) {
			// The value was produced by publishProgress as a decimal string, so parseInt always
			// receives a whole number.
			listener.downloadProgress(Integer.parseInt(progress[0]));
		}
	}

	@Override
	protected void onPostExecute(File file) {
		super.onPostExecute(file);

		/* Notify that download process has been completed*/
		if (listener != null) {
			// Runs on the UI thread and receives null for a blank URL, a failed connection or a
			// failed save.
			listener.onDownloadComplete(file);
		}
	}

	/************************************ HELPER FUNCTIONS *******************************************/

	private InputStream downloadFileFromServer(String fileName, boolean isTimeout, int connectTimeout,
	                                           int readTimeout) {

		InputStream in = null;

		try {
			URL url = new URL(fileName);

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type", "application/json, text/plain, */*");
			urlConnection.setRequestProperty("Authorization", Prefs.getPrefsString("prefs_auth_token"));
			lengthOfFile = urlConnection.getContentLength();

			if (isTimeout) {
				urlConnection.setConnectTimeout(connectTimeout);
				urlConnection.setReadTimeout(readTimeout);
			}

			urlConnection.connect();
			in = urlConnection.getInputStream();

		} catch (SocketTimeoutException ste) {
		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e2) {
			return null;
		}

		return in;
	}

	/**
	 * Closes the input stream in all cases; on an exception it also closes the output and deletes
	 * the partial file.
	 */
	private void saveFileOnLocalStorage(InputStream in, File fDownloadedFile) {

		OutputStream output = null;
		try {
			output = new FileOutputStream(fDownloadedFile);

			byte data[] = new byte[8012];
			int count;

			long total = 0;

			while ((count = in.read(data)) != -1) {
				total += count;

				output.write(data, 0, count);

				if (lengthOfFile > 0) {
					// The long total keeps total*100 from overflowing; for example, 4006 bytes of
					// an 8012-byte file reports 50.
					publishProgress("" + (int) ((total * 100) / lengthOfFile));
				}
			}

			/* Release resources*/
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignored) {
				}
			}
			if (fDownloadedFile != null) {
				fDownloadedFile.delete();
			}
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/************************************ INTERFACE FUNCTIONS ****************************************/

	public interface FileDownloadListener {

		//To Notify Download Completion
		public void onDownloadComplete(File downloadedFile);

		//To Notify Download Progress
		public void downloadProgress(int progress);

	}
}
