/*
 * A subclass of AnimationDrawable with no members of its own, so it acts just like its parent.
 */
package com.zenvilin.base.util;

import android.graphics.drawable.AnimationDrawable;

public class AnimatedDrawable extends AnimationDrawable {
}
