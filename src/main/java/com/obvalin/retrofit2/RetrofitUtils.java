/*
 * Static helpers that wrap strings, Gson-serialized objects and files into OkHttp request bodies.
 * They also look up a file's MIME type from its extension through Android's MimeTypeMap.
 */
package com.obvalin.retrofit2;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.obvalin.utility.Log;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

class RetrofitUtils {

    public static RequestBody getRequestBodyFromString(String data) {
        return RequestBody.create(MediaType.parse("text/plain"), data);
    }

    public static RequestBody getRequestBodyFromJson(Object jsonObject) {
        return RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(jsonObject));
    }


    public static MultipartBody.Part getPartBodyFromFile(String name, File file) {
        // A null file yields a null part. Otherwise the part carries the file's own name as its
        // filename.
        if (file == null) return null;

        // create RequestBody instance from file
        RequestBody requestFile = RequestBody.create(getMediaType(file), file);

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(name, file.getName(), requestFile);
    }


    /** The file's media type, or null when its extension is missing or unknown. */
    static MediaType getMediaType(File file) {
        String mimeType = getMimeType(file);
        return mimeType != null ? MediaType.parse(mimeType) : null;
    }

    public static String getMimeType(File file) {
        String type = null;
        try {
            // The extension is taken from the file's URI, so photo.jpg gives jpg and then
            // image/jpeg. An unknown or missing extension returns null without an exception.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        } catch (Exception e) {
            Log.e("mime type exception ", e.toString());
            // Only an exception falls back to image/png.
            type = "image/png";
        }

        return type;
    }

    public static String getAudioMimeType(File file) {
        String type = null;
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        } catch (Exception e) {
            Log.e("mime type exception ", e.toString());
            // This is the same lookup as getMimeType, except that the fallback after an exception
            // is audio/.
            type = "audio/";
        }

        return type;
    }
}
