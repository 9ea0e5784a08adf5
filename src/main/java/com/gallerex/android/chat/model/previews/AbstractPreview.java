/*
 * Base for attachment previews that fills the pop-up action bar with delete, Facebook, share and
 * forward, and routes a clicked action id to the matching step. Subclasses supply the data each
 * action needs through the five abstract hooks: delete handling, share text, forward message, and
 * the Facebook link and message.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;

import com.gallerex.android.chat.actions.MessageActionBar;
import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.model.FacebookInterface;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.IntentUtils;

public abstract class AbstractPreview<T extends AbsChatItemModel> extends AbsChatItemView<T> {

    public AbstractPreview(Context context) {
        super(context);
    }

    @Override
    protected void initActionBar(MessageActionBar actionBar) {
        // These ids must match the switch in onMessageActionClicked.
        actionBar.addAction(MessageActionBar.Actions.DELETE, this);
        actionBar.addAction(MessageActionBar.Actions.FACEBOOK, this);
        actionBar.addAction(MessageActionBar.Actions.SHARE, this);
        actionBar.addAction(MessageActionBar.Actions.FORWARD, this);
    }

    @Override
    public boolean onMessageActionClicked(int actionId) {
        // Returns true for the four known ids and false for any other, so the caller can tell
        // whether the click was handled here.
        boolean result = true;
        switch (actionId) {
        case MessageActionBar.Actions.DELETE:
            onActionDelete();
            break;
        case MessageActionBar.Actions.SHARE:
            Context context = getContext();
            context.startActivity(IntentUtils.getShareTextIntent(getShareText()));
            break;
        case MessageActionBar.Actions.FACEBOOK:
            if (!FacebookInterface.getInstance().isAuthorized()) {
                // Without authorization, the chat fragment receives this view and the Facebook action
                // id and handles sign-in. No dialog is shown here.
                getChatFragment().authorizeFacebook(this, MessageActionBar.Actions.FACEBOOK);
            } else {
                String link = getFacebookShareLink();
                String message = getFacebookShareMessage();
                // When already signed in, a confirmation dialog carrying the subclass's message
                // and link is shown through the host activity's support fragment manager.
                FacebookInterface.ConfirmFacebookLinkShareDialogFragment dialog = FacebookInterface.ConfirmFacebookLinkShareDialogFragment.newInstance(message, link);
                dialog.show(getFragmentManager(), "ConfirmFacebookLinkShareDialogFragment");
            }
            break;
        case MessageActionBar.Actions.FORWARD:
            // The context variable declared in the SHARE case is in scope here but is not assigned
            // on this path, so it has to be set again.
            context = getContext();
            context.startActivity(IntentUtils.getForwardMessageIntent(context, getForwardMessage()));
            break;
        default:
            result = false;
        }
        return result;
    }

    /**
     * Each hook is called from onMessageActionClicked only when its own action is clicked.
     */
    protected abstract void onActionDelete();
    protected abstract String getShareText();
    protected abstract MessageDescriptor getForwardMessage();
    protected abstract String getFacebookShareLink();
    protected abstract String getFacebookShareMessage();

}
