/*
 * Runnable for the outer player that removes dialog 3, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.widget.Toast;

final class Audioplayer_1578457423_68269f72a5_49e2147658$19 implements Runnable {
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c outer;

    Audioplayer_1578457423_68269f72a5_49e2147658$19(Audioplayer_1578456099_b7a4f4912d_861e99a68c outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
