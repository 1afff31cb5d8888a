// A stand-in for AndroidViewAnimations' Techniques, for runs and tests: only the techniques the app plays.
package com.daimajia.androidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public enum Techniques {

    /** Grows the view by a tenth and back. */
    Pulse {
        @Override
        Animator animatorFor(View target) {
            return together(ObjectAnimator.ofFloat(target, View.SCALE_X, 1f, 1.1f, 1f),
                    ObjectAnimator.ofFloat(target, View.SCALE_Y, 1f, 1.1f, 1f));
        }
    },

    /** Shrinks the view, then shakes it enlarged and settles it back. */
    Tada {
        @Override
        Animator animatorFor(View target) {
            float[] scale = {1f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1f};
            return together(ObjectAnimator.ofFloat(target, View.SCALE_X, scale),
                    ObjectAnimator.ofFloat(target, View.SCALE_Y, scale),
                    ObjectAnimator.ofFloat(target, View.ROTATION, 0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 0f));
        }
    };

    abstract Animator animatorFor(View target);

    private static Animator together(Animator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        return set;
    }
}
