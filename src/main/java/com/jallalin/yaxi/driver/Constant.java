/*
 * Names of the photo and document storage buckets, kept together.
 */
package com.jallalin.yaxi.driver;

public class Constant {

    public static final String AWS_S3_BUCKET_PHOTOS = "yaxi-driver-photos";
    public static final String AWS_S3_BUCKET_DOCS = "yaxi-driver-docs";
}
