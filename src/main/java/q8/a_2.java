package q8;

import com.garbeno.mate_client.R;

/**
 * Colour ids under the name the code uses for them: text by the app's forced theme.
 */
public final class a_2 {
    public static final int b = R.color.theme_text_default;
    public static final int c = R.color.theme_text_dark;
    public static final int d = R.color.theme_text_light;

    private a_2() {}
}
