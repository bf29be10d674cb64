/*
 * Collects named multipart request bodies in a map that a Builder fills and build() hands over.
 * The Builder turns plain values into text/plain bodies, objects into Gson JSON bodies and files
 * into file bodies, and it skips null inputs. File keys carry the file name inside the key itself.
 * getMap logs a string form of every body, then returns the same map.
 */
package com.obvalin.retrofit2;

import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

public class MultipartParams {
    /**
     * This is the same map instance the Builder filled, because build() does not copy it, so adds
     * made on that Builder after build() also show up here.
     */
    private HashMap<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, RequestBody> getMap() {
        if (map != null) {
            try {
                HashMap<String, String> mp = new HashMap<>();
                for (Map.Entry<String, RequestBody> entry : map.entrySet()) {
                    // Each body is written into a buffer so it can be logged, which for file parts
                    // reads the whole file. If any conversion throws, the raw map is logged
                    // instead.
                    mp.put(entry.getKey(), bodyToString(entry.getValue()));
                }
                Utils.logRequestBody(mp);
            } catch (Exception e) {
                Utils.logRequestBody(map);
            }
        }
        return map;
    }

    private static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
        }
        return "";
    }

    public static class Builder {
        HashMap<String, RequestBody> map;

        public Builder() {
            map = new HashMap<>();
        }

        public Builder add(String key, Object value) {
            if (value == null) {
                return this;
            }

            // String.valueOf turns 5 into the text body "5". A repeated key replaces the earlier
            // entry.
            String valueInString = String.valueOf(value);
            map.put(key, RetrofitUtils.getRequestBodyFromString(valueInString));
            return this;
        }

        public Builder addJsonObject(String key, Object jsonObject) {
            if (jsonObject == null) {
                return this;
            }

            map.put(key, RetrofitUtils.getRequestBodyFromJson(jsonObject));
            return this;
        }

        public Builder addFile(String key, File file) {
            if (file == null) {
                return this;
            }

            // For key photo and file a.jpg the key becomes photo"; filename="a.jpg, so quoting it
            // as a part name yields name="photo"; filename="a.jpg". A null media type from an
            // unknown extension leaves the part without a content type.
            map.put(key + "\"; filename=\"" + file.getName(), RequestBody.create(RetrofitUtils.getMediaType(file), file));
            return this;
        }

        public Builder addAudioFile(String key, File file) {
            if (file == null) {
                return this;
            }

            map.put(key + "\"; filename=\"" + file.getName(), RequestBody.create(MediaType.parse("audio/*"), file));
            return this;
        }



        public Builder addArrayOfFiles(String key, ArrayList<File> files) {
            if (files == null || files.size() == 0) {
                return this;
            }

            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) != null) {
                    // Files that share a name under one key produce the same map key, so only the
                    // last of them is kept.
                    map.put(key + "\"; filename=\"" + files.get(i).getName(), RequestBody.create(RetrofitUtils.getMediaType(files.get(i)), files.get(i)));

                }
            }

            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
