package com.mivorio.dev391844.app835828;

/** The custom views' attribute arrays. */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
