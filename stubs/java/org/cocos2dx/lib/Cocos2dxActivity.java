// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity (the game activity base).
// The engine ships as source with the game and its native library can't run here, so this is a
// plain Activity that loads no native library and builds no GL view.
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {
}
