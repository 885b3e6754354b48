package melrarix.hyperplayer;

import android.app.Activity;

/**
 * Base of every screen of the player.
 */
public class BaseActivity extends Activity
{
}
