package q8;

import com.garbeno.mate_client.R;

/**
 * Drawable ids under the name the code uses for them: the timer notification's icon, its four
 * rolling images and its three warning images.
 */
public final class b_2 {
    public static final int a = R.drawable.timer_icon;
    public static final int e = R.drawable.timer_rolling_1;
    public static final int f = R.drawable.timer_rolling_2;
    public static final int g = R.drawable.timer_rolling_3;
    public static final int h = R.drawable.timer_rolling_4;
    public static final int i = R.drawable.timer_warning_1;
    public static final int j = R.drawable.timer_warning_2;
    public static final int k = R.drawable.timer_warning_3;

    private b_2() {}
}
