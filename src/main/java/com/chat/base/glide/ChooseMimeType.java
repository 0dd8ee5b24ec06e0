package com.chat.base.glide;

/** What the picker offers: images, videos, or both. */
public enum ChooseMimeType {
    img, video, all
}
