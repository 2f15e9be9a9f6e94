/*
 * Gson model of one registration requirement: its label, hint, whether it is mandatory, its order,
 * a filename, the kind of input and the storage bucket.
 */
package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;
import com.jallalin.yaxi.driver.Constant;

public class Requirement {
    /**
     * The JSON values "fotos" and "docs" map to these constants, and each constant carries its
     * bucket name from Constant as value.
     */
    public enum Bucket {
        @SerializedName("fotos")
        PHOTOS(Constant.AWS_S3_BUCKET_PHOTOS),

        @SerializedName("docs")
        DOCUMENTS(Constant.AWS_S3_BUCKET_DOCS);

        public String value;

        Bucket(String value) {
            this.value = value;
        }
    }

    /**
     * Maps the JSON strings text, photo and document to the three input kinds.
     */
    public enum Kind {
        @SerializedName("text")
        TEXT,

        @SerializedName("photo")
        PHOTO,

        @SerializedName("document")
        DOCUMENT
    }

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("hint")
    public String hint;

    @SerializedName("mandatory")
    public boolean isMandatory;

    @SerializedName("order")
    public int order;

    @SerializedName("filename")
    public String filename;

    @SerializedName("bucket")
    public Bucket bucket;

    @SerializedName("kind")
    public Kind kind;
}
