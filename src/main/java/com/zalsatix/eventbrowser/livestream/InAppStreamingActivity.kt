/*
 * Base screen for in-app live streaming. On creation it reads a stream id and an optional chat
 * node from the launching intent. When a node is present, it builds a floating chat fragment that
 * carries that node in its arguments. Subclasses call getStreamingDetail to request the stream
 * details from the app's shared requester. That call uses the stored stream id, so it only works
 * after onCreate has run.
 */
package com.zalsatix.eventbrowser.livestream

import android.os.Bundle
import android.util.Log
import com.zalsatix.datastructure.Node
import com.zalsatix.eventbrowser.IliActivity
import com.zalsatix.eventbrowser.IliApplication
import com.zalsatix.eventbrowser.R
import com.zalsatix.eventbrowser.chat.InAppStreamingFloatingChatFragment
import com.zalsatix.model.jsonobjects.InAppStreamDetails
import com.zalsatix.network.NetworkResponseHandler

open class InAppStreamingActivity : IliActivity() {

   companion object {
      const val STREAM_ID = "streamId"
      const val CHAT_NODE = "chatNode"
   }

   protected var streamId: String? = null
   protected var chatNode: Node? = null
   protected var floatingChatFragment: InAppStreamingFloatingChatFragment? = null

   interface OnInAppLiveStream {
      fun onStartRecordPressed()
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_in_app_streaming)

      // This is null when the extra is missing, and the detail request then goes out with a null
      // id.
      streamId = intent?.getStringExtra(STREAM_ID)
      // The CHAT_NODE extra comes only with a floating chat.
      chatNode = intent.extras?.get(CHAT_NODE) as Node?

      Log.d("InAppStreamingActivity", "")

      if (chatNode != null) {
         floatingChatFragment =
             InAppStreamingFloatingChatFragment()
         val args = Bundle()
         // The node is stored under the key "node", which is not the CHAT_NODE key used on the
         // intent.
         args.putSerializable(
             "node",
             chatNode
         )
         floatingChatFragment?.arguments = args
      }
   }

   protected fun getStreamingDetail(networkResponseHandler: NetworkResponseHandler<InAppStreamDetails>) {
      IliApplication.getInstance().getIliRequester()
          .getInAppLiveStreaming(streamId, networkResponseHandler)
   }
}
