package q8;

import com.garbeno.mate_client.R;

/**
 * View ids under the name the code uses for them, in the timer notification's layouts.
 */
public final class c_2 {
    public static final int f = R.id.timer_time;
    public static final int g = R.id.timer_image;
    public static final int h = R.id.timer_root;
    public static final int i = R.id.timer_content;

    private c_2() {}
}
