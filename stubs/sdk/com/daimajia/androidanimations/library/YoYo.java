// A stand-in for the AndroidViewAnimations library (com.daimajia.androidanimations), for runs and
// tests: plays the app's techniques on a view with the framework's property animators.
package com.daimajia.androidanimations.library;

import android.animation.Animator;
import android.view.View;

public class YoYo {

    private YoYo() {
    }

    public static AnimationComposer with(Techniques technique) {
        return new AnimationComposer(technique);
    }

    public static final class AnimationComposer {

        private final Techniques technique;
        private long duration = 1000;
        private long delay;

        private AnimationComposer(Techniques technique) {
            this.technique = technique;
        }

        public AnimationComposer duration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationComposer delay(long delay) {
            this.delay = delay;
            return this;
        }

        public void playOn(View target) {
            Animator animator = technique.animatorFor(target);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
            animator.start();
        }
    }
}
