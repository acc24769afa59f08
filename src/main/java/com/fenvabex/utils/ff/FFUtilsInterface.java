/*
 * Contract the game activity implements so WJUtils can ask it first about game messages and reach
 * its activity and ad frame. A true or non-null answer from a hook ends WJUtils's own handling of
 * that message.
 */
package com.fenvabex.utils.ff;

import android.app.Activity;
import android.net.Uri;
import android.os.Message;
import android.widget.RelativeLayout;

/**
 * What the game activity offers to WJUtils. WJUtils asks the activity first (the onBefore* hooks)
 * before it handles a message from the game itself.
 */
public interface FFUtilsInterface {

    void iapSuccess(String data);

    /** The ad frame laid over the game view. */
    RelativeLayout getLayout();

    /** Returns true when the activity has handled the posted message itself. */
    boolean onBeforeHandleMessage(Message msg);

    boolean onShowARCameraDialog(Uri uri, String param);

    boolean onARCameraComplete(String param);

    boolean onBeforeShowARDialogPrompt(String param);

    /** Returns a non-null answer when the activity answers the synchronous message itself. */
    String onBeforeHandleRetStringMessage(int actionType, String param);

    Activity getActivity();
}
