package com.zenvilin.base.anim.effects;

/**
 * The view animations that {@link AnimationFactory} plays: androidanimations' techniques of the
 * same names.
 */
public enum AnimationType {
    /**
     * Each name must match a Techniques constant of androidanimations exactly.
     */
    FadeIn,
    FadeOut,
    SlideInUp,
    SlideOutDown
}
