package de.fentelix.android.pawserver.util;

import android.text.TextUtils;
import android.util.Log;

import de.fentelix.android.pawserver.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.MultipartStream;

import sunlabs.brazil.server.Request;

/**
 * Stores multipart file parts in a directory. Names are returned relative to outDir. Errors are
 * logged, and the files stored up to that point are still returned.
 */
public class UploadUtil {

	/**
	 * Stores an upload to the given outDirectory
	 * 
	 * @param outDir
	 * @param request
	 * @return A List of stored files on the filesystem
	 */
	public static List<String> processUpload(File outDir, Request request, boolean overwrite) {
		return processUpload(outDir,request,overwrite,null);
	}
	
	/**
	 * Stores an upload to the given outDirectory.
	 * If an array of allowedExtensions is given, only files with one of these
	 * extensions will we stored
	 * 
	 * @param outDir
	 * @param request
	 * @param allowedExtensions
	 * @return A List of stored files on the filesystem
	 */
	public static List<String> processUpload(File outDir, Request request, 
			boolean overwrite, String[] allowedExtensions) {
		List<String> files = new ArrayList<String>();
		
		String allowedExtensionsRegExp = ".*";
		if (allowedExtensions!=null){
			// For example, {"jpg","PNG"} gives ".*\.(jpg|png)$", which is matched against the
			// lowercased file name.
			allowedExtensionsRegExp = ".*\\.("+TextUtils.join("|", allowedExtensions).toLowerCase()+")$";
		}
		
		String type = request.headers.get("content-type");
		
		try {
			// Make sure the target directory exists
			if (!outDir.exists()) {
				outDir.mkdirs();
			}

			// get the boundary string
			int boundaryIndex = type.indexOf("boundary=");
			// Everything after "boundary=" (9 characters) is used. For example,
			// "multipart/form-data; boundary=abc" gives "abc".
			byte boundary[] = (type.substring(boundaryIndex + 9)).getBytes();

			MultipartStream multipartStream = new MultipartStream(
					new ByteArrayInputStream(request.postData), boundary);
			
			boolean nextPart = multipartStream.skipPreamble();
			String fileHeaders = "";
			String filename = "";
			while(nextPart){
				fileHeaders = multipartStream.readHeaders();
				
				// Parts without a filename, such as plain form fields, are skipped.
				if(!fileHeaders.contains("filename=\"")){
					multipartStream.discardBodyData();
				} else {
				
					// +10 skips past `filename="`, and the name ends at the next quote.
					filename = fileHeaders.substring(fileHeaders.indexOf("filename=")+10);
					filename = filename.substring(0,filename.indexOf("\""));
					// Keep only the name part so the file stays inside outDir
					filename = new File(filename).getName();
					// Only the extension is lowercased, e.g. "Photo.JPG" becomes "Photo.jpg". A
					// name whose only dot is first, like ".HTACCESS", is left unchanged.
					if (filename.lastIndexOf(".")>0){
						String ext = filename.substring(filename.lastIndexOf(".")+1);
						filename = filename.substring(0,filename.lastIndexOf(".")+1)+ext.toLowerCase();
					}
					boolean allowSave = false;
					if (filename.toLowerCase().matches(allowedExtensionsRegExp)){
						allowSave = true;
					}
					
					// An empty name, as sent by a file field left blank, is discarded.
					if (filename.length() > 0 && allowSave) {
						int fnameCount = 1;
						int dotIndex = filename.lastIndexOf(".");
						String ext = dotIndex >= 0 ? "." + filename.substring(dotIndex+1) : "";
						String baseName = dotIndex >= 0 ? filename.substring(0,dotIndex) : filename;
						// Without overwrite a counter is inserted: if "a.txt" exists, "a-1.txt" is
						// tried next, then "a-2.txt".
						while (!overwrite && new File(outDir+"/"+filename).exists()) {
							filename = baseName+"-"+fnameCount+ext;
							fnameCount++;
						}
						files.add(filename);
						FileOutputStream fileOut = new FileOutputStream(outDir+"/"+filename);
						try {
							multipartStream.readBodyData(fileOut);
						} finally {
							fileOut.close();
						}
					} else {
						multipartStream.discardBodyData();
					}
				}
				// Returns false after the last part, which ends the loop.
				nextPart = multipartStream.readBoundary();
			}
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error during file upload: "
					+ e.toString());
		}
		return files;
	}
}
