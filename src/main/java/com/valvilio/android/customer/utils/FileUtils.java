package com.valvilio.android.customer.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.valvilio.android.customer.R;
import com.valvilio.android.customer.constants.Global;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FileUtils implements Global {

	private static final String TAG = FileUtils.class.getSimpleName();

	/* Returns the storage location based on provided file type */
	public static File getStorageLoc(String fileType) {

		String strStorageLoc = "HumainDiagnostics";

		if (TextUtils.isNotEmpty(fileType)) {

			switch (fileType) {

				case "pdf":
					strStorageLoc = "HumainDiagnostics/Documents";
					break;

				case "audio":
				case "video":
					strStorageLoc = "HumainDiagnostics/Media";
					break;

					/* Handle case for other mime types if needed */
				default:
					break;
			}
		} else {
			strStorageLoc = "HumainDiagnostics";
		}

		File file = new File(Environment.getExternalStorageDirectory() + File.separator + strStorageLoc);

		if (!file.isDirectory()) {
			file.mkdirs();
		}

		return file;
	}

	/* USE THIS METHOD TO DELETE FILE/DIRECTORY RECURSIVELY */
	public static void deleteAllFiles(File file) {

		if (file.isDirectory() && file.listFiles() != null) {
			for (File child : file.listFiles())
				deleteAllFiles(child);
		}

		/* Finally delete the parent file */
		file.delete();
	}

	/* This method returns the extension of file present in url */
	private static String getFileExt(String url) {

		/* Handle case wherein url contains question mark */
		if (url.contains("?")) {
			url = url.substring(0, url.indexOf("?"));
		}

		if (url.lastIndexOf(".") == -1) {
			return null;

		} else {
			String ext = url.substring(url.lastIndexOf(".") + 1);

			/* Handle case for file names like gibberish%21.jpg */
			if (ext.contains("%")) {
				ext = ext.substring(0, ext.indexOf("%"));
			}

			/* Handle case for file names like gibberish/gibberish.gif */
			if (ext.contains("/")) {

				ext = ext.substring(0, ext.indexOf("/"));
			}

			return ext.toLowerCase();
		}

	}

	/* Handle the opening of different file formats using various Intents */
	public static void openFile(Context context, File fileToBeOpened) {

		/* In case file to be opened is null */
		if (fileToBeOpened == null) {

			Utils.showErrorToast(context, context.getString(R.string.error_general));
			return;
		}

		/* Get URI and MIME type of file */
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(FileUtils.getFileExt(fileToBeOpened.getAbsolutePath()));

		/* Open file with user selected app */
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(fileToBeOpened), type);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);

		} catch (ActivityNotFoundException ane) {
			Utils.showErrorToast(context, "No handler for this type of file.");
		}
	}

	/* Returns TRUE if file already exist on local storage (with non-zero content) */
	static boolean isFileAvailableOnLocalStorage(File fileToBeChecked) {

		return fileToBeChecked != null && fileToBeChecked.exists() && fileToBeChecked.length() > 0;
	}

	/* Returns TRUE if given file is a valid PDF file (with non-zero content) */
	static boolean isFileAValidPDF(File fileToBeChecked) {

		boolean isFileAValidPDF;

		if (fileToBeChecked != null && fileToBeChecked.exists() && fileToBeChecked.length() > 0) {

			try {
				/* Try to parse the file as PDF to check its validity */
				new PdfReader(fileToBeChecked.getAbsolutePath());
				isFileAValidPDF = true;
			} catch (Exception e) {
				isFileAValidPDF = false;
			}
		} else {
			/* File either does not exist or has zero content */
			isFileAValidPDF = false;
		}

		return isFileAValidPDF;
	}

	/*****************************************************************************/
	/* UTILITY FUNCTION TO PREPARE ARRAY LIST OF MULTIPART TO UPLOAD FILES */
	public static ArrayList<MultipartBody.Part> prepareFileParts(String partName, List<String> fileList) {

		/* Collection of file parts */
		ArrayList<MultipartBody.Part> filesParts;

		if (fileList != null && fileList.size() > 0) {

			/* Get list of MultiPart File to through back */
			filesParts = new ArrayList<>();

			/* Iterate through array list of path and parse into multipart file */
			for (int i = 0; i < fileList.size(); i++) {

				if (TextUtils.isNotEmpty(fileList.get(i))) {
					/*  Create the file from file path */
					File file = new File(fileList.get(i));
					/*create RequestBody instance from file*/
					RequestBody requestBodyFile = RequestBody.create(MediaType.parse("image/*"), file);
					/* MultipartBody.Part is used to send also the actual file name*/
					filesParts.add(MultipartBody.Part.createFormData(partName + (i + 1), file.getName(), requestBodyFile));
				}
			}
		} else {
			return null;
		}
		/* Return array list of multi part file to upload */
		return filesParts;
	}
}
