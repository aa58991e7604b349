/*
 * Supplies the floating chat with the in-app streaming layouts, one for the chat container and one
 * for each message row, while keeping the rest of the parent's behaviour.
 */
package com.zalsatix.eventbrowser.chat

import com.zalsatix.eventbrowser.R

/**
 * Fragment extending [FloatingChatFragment] with the in-app streaming layouts.
 **/
class InAppStreamingFloatingChatFragment : FloatingChatFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.chat_fragment_floating_inapp_streaming
    }

    override fun getChatMessageLayout(): Int {
        return R.layout.chat_message_floating_inapp_streaming
    }
}
