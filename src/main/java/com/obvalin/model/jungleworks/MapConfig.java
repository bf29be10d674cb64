/*
 * Holds the map provider configuration: a type code that picks the provider, one nested
 * credentials block per provider, and one block for the geo service. Each nested class is a
 * Parcelable, like the outer one. Its private Parcel constructor reads its fields in the order its
 * writeToParcel writes them, so the whole config passes between components intact. The outer class
 * writes the type first and then the four blocks, each through writeParcelable. Which block gets
 * used is left to callers, who read the one matching the type through its getter.
 */
package com.obvalin.model.jungleworks;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which map provider the geo calls go through ({@code type}: 1 here, 2 google, 3 mapbox) and the
 * keys of each; {@code jungleMap} holds the key of the geo service itself.
 */
public class MapConfig implements Parcelable {

    private int type;
    private JungleMap jungleMap;
    private HereMap hereMap;
    private GoogleMap googleMap;
    private MapBox mapBox;

    private MapConfig(Parcel in) {
        // The type is read first, then the blocks in the order jungleMap, hereMap, googleMap,
        // mapBox, matching writeToParcel. Each read passes the nested class's own loader so that
        // its CREATOR resolves.
        type = in.readInt();
        jungleMap = in.readParcelable(JungleMap.class.getClassLoader());
        hereMap = in.readParcelable(HereMap.class.getClassLoader());
        googleMap = in.readParcelable(GoogleMap.class.getClassLoader());
        mapBox = in.readParcelable(MapBox.class.getClassLoader());
    }

    public static final Creator<MapConfig> CREATOR = new Creator<MapConfig>() {
        @Override
        public MapConfig createFromParcel(Parcel in) {
            return new MapConfig(in);
        }

        @Override
        public MapConfig[] newArray(int size) {
            return new MapConfig[size];
        }
    };

    public int getType() {
        return type;
    }

    public JungleMap getJungleMap() {
        return jungleMap;
    }

    public HereMap getHereMap() {
        return hereMap;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public MapBox getMapBox() {
        return mapBox;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        // writeParcelable stores each block's class name ahead of its fields. A null block is
        // therefore written as null and read back as null instead of failing.
        dest.writeParcelable(jungleMap, flags);
        dest.writeParcelable(hereMap, flags);
        dest.writeParcelable(googleMap, flags);
        dest.writeParcelable(mapBox, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The geo service block holds its Android key and a skip_cache flag. The flag is kept as the
     * int the server sends and is not turned into a boolean here.
     */
    public static class JungleMap implements Parcelable {

        private String android_fm_key;
        private int skip_cache;

        private JungleMap(Parcel in) {
            android_fm_key = in.readString();
            skip_cache = in.readInt();
        }

        public static final Creator<JungleMap> CREATOR = new Creator<JungleMap>() {
            @Override
            public JungleMap createFromParcel(Parcel in) {
                return new JungleMap(in);
            }

            @Override
            public JungleMap[] newArray(int size) {
                return new JungleMap[size];
            }
        };

        public String getAndroid_fm_key() {
            return android_fm_key;
        }

        public int getSkip_cache() {
            return skip_cache;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(android_fm_key);
            dest.writeInt(skip_cache);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Credentials for the here provider, an app id and an app code, carried as two strings in the
     * Parcel in that order.
     */
    public static class HereMap implements Parcelable {

        private String appId;
        private String appCode;

        private HereMap(Parcel in) {
            appId = in.readString();
            appCode = in.readString();
        }

        public static final Creator<HereMap> CREATOR = new Creator<HereMap>() {
            @Override
            public HereMap createFromParcel(Parcel in) {
                return new HereMap(in);
            }

            @Override
            public HereMap[] newArray(int size) {
                return new HereMap[size];
            }
        };

        public String getAppId() {
            return appId;
        }

        public String getAppCode() {
            return appCode;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(appId);
            dest.writeString(appCode);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Either an api key, or a client id with a signature.
     */
    public static class GoogleMap implements Parcelable {

        private String apiKey;
        private String clientId;
        private String signature;

        /**
         * The three strings are read in the order apiKey, clientId, signature. Either credential
         * pair may be null, since writeString and readString carry null as null.
         */
        private GoogleMap(Parcel in) {
            apiKey = in.readString();
            clientId = in.readString();
            signature = in.readString();
        }

        public static final Creator<GoogleMap> CREATOR = new Creator<GoogleMap>() {
            @Override
            public GoogleMap createFromParcel(Parcel in) {
                return new GoogleMap(in);
            }

            @Override
            public GoogleMap[] newArray(int size) {
                return new GoogleMap[size];
            }
        };

        public String getApiKey() {
            return apiKey;
        }

        public String getClientId() {
            return clientId;
        }

        public String getSignature() {
            return signature;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(apiKey);
            dest.writeString(clientId);
            dest.writeString(signature);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * The mapbox block holds only an access token, the single string it writes to and reads from
     * the Parcel.
     */
    public static class MapBox implements Parcelable {

        private String accessToken;

        private MapBox(Parcel in) {
            accessToken = in.readString();
        }

        public static final Creator<MapBox> CREATOR = new Creator<MapBox>() {
            @Override
            public MapBox createFromParcel(Parcel in) {
                return new MapBox(in);
            }

            @Override
            public MapBox[] newArray(int size) {
                return new MapBox[size];
            }
        };

        public String getAccessToken() {
            return accessToken;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(accessToken);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
