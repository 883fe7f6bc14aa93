package q8;

import com.garbeno.mate_client.R;

/**
 * Layout ids under the name the code uses for them: the timer notification's expanded (a) and
 * collapsed (b) views.
 */
public final class d_2 {
    public static final int a = R.layout.todo_timer_expanded;
    public static final int b = R.layout.todo_timer_collapsed;

    private d_2() {}
}
