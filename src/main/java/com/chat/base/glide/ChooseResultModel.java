/*
 * Tells a ChooseResult whether its picked item is an image or a video.
 */
package com.chat.base.glide;

public enum ChooseResultModel {
    image, video
}
