/*
 * Maps a gravity code to a fraction: 0 gives 0.75, 1 gives 0.375 (half of that), and 2 gives 0.0.
 * Any other value throws IllegalArgumentException naming the value.
 */
package com.zalsavel.ui.money;

public final class GravityKt {

    public static final float gravityFraction(int gravity) throws Throwable {
        // Public entry point that adds nothing to fractionFor.
        return fractionFor(gravity);
    }

    private static final float fractionFor(int gravity) throws Throwable {
        float fraction;
        switch (gravity) {
            case 0:
                fraction = 0.75F;
                break;
            case 1:
                fraction = 0.375F;
                break;
            case 2:
                fraction = 0.0F;
                break;
            default:
                throw new IllegalArgumentException("Unsupported gravity value " + gravity);
        }
        return fraction;
    }
}
