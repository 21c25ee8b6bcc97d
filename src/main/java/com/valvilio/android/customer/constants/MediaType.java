/*
 * Lower-case strings naming the audio, video, image and PDF media kinds.
 */
package com.valvilio.android.customer.constants;

public interface MediaType {
    String TYPE_AUDIO = "audio";
    String TYPE_VIDEO = "video";
    String TYPE_IMAGE = "image";
    String TYPE_PDF = "pdf";
}
