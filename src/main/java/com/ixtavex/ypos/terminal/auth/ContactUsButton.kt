/*
 * A clickable frame holding one inflated text label that opens a fixed web address in an external
 * viewer when tapped. The constructor applies the theme's selectable background, adds the label
 * and installs the click handler. Tap timestamps live in LongHolder.storedValue, which is shared
 * rather than kept per button. If starting the activity throws, the error is logged and a
 * link-failure notification is posted with the address.
 */
package com.ixtavex.ypos.terminal.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.inflate2
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.ViewResources
import com.ixtavex.ypos.terminal.core.helpers.LongHolder

class ContactUsButton : FrameLayout {

  lateinit var label: TextView

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    setBackgroundResource(ViewResources.getThemeResourceId(context, R.attr.selectableItemBackground))

    label = inflate2(R.layout.v_contact_us_label, this, attachToRoot = false) as TextView
    addView(label)

    label.text = "contact.example"

    setOnClickListener {
      // Ignore clicks that come within 250 ms of the previous one
      val time = SystemClock.elapsedRealtime()
      // With a previous tap at 1000 ms, a tap at 1200 ms is dropped (200 < 250) and one at 1300 ms
      // opens the link and becomes the new reference time.
      if (time - LongHolder.storedValue >= 250) {
        LongHolder.storedValue = time
          try {
              context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://contact.example")))
          } catch (t: Throwable) {
              AppLogger.logException(t)
              Notifications.postNotification(NotificationCenter.OPEN_LINK_FAILED, "https://contact.example")
          }

      }
    }
  }
}
