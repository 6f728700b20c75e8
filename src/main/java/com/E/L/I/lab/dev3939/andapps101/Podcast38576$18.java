/*
 * Removes dialog 3 and shows a long toast that track info is unavailable, leaving the outer
 * track-info fields unchanged.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38576$18 implements Runnable {

            final Podcast38576 outer;
            Podcast38576$18(Podcast38576 outer) {
                this.outer = outer;
            }

            @Override
            public final void run() {
                outer.removeDialog(3);
                Toast.makeText(outer, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
            }
        }
