package com.mivorio.dev804224.app910817;

/**
 * Resource ids that the views read through a fixed name.
 */
final class ResourceIds {

	static final class StyleableIds {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
