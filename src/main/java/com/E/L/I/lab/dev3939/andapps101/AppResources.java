package com.E.L.I.lab.dev3939.andapps101;

public class AppResources {

    public static class StyleableAttributes {

        /**
         * Index 0 is the inset scrim drawable (attr insetForeground).
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
