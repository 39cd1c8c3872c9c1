/*
 * Dialog built in code in the app's dark theme: an optional title, message, input field, web
 * view, list of items and up to two buttons. An item tap dismisses the dialog and hands its
 * position to onItem (kept as firstCallback for PositionClickListener); the primary button calls
 * onPrimary and dismisses, the secondary one only dismisses.
 */
package app.core

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The init block builds the view tree once. A padded vertical body takes the optional parts in a
 * fixed order. It is then either stacked above a fixed-height web view or wrapped in a scroll
 * view, followed by an optional button row. primaryButton and messageView stay null unless a
 * primary label or a message was given, so later updates must check them. Each item row passes
 * this dialog and its index to PositionClickListener.
 */
class ActionDialog(
    activity: Activity,
    title: String? = null,
    message: String? = null,
    field: View? = null,
    webView: WebView? = null,
    items: Array<String>? = null,
    onItem: ((DialogInterface, Int) -> Unit)? = null,
    primary: String? = null,
    onPrimary: ((DialogInterface, Int) -> Unit)? = null,
    secondary: String? = null
) : Dialog(activity) {
    @JvmField val firstCallback: ((DialogInterface, Int) -> Unit)? = onItem
    var primaryButton: Button? = null
    var messageView: TextView? = null

    init {
        val density = activity.resources.displayMetrics.density
        // This converts dp to pixels and truncates; at density 2.75, px(18) is 49.
        fun px(dp: Int) = (dp * density).toInt()
        // Android requires this before setContentView, which runs at the end of init.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(18), px(20), px(12))
        }
        if (title != null) body.addView(TextView(activity).apply {
            text = title
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ThemeColors.textPrimary)
            setPadding(0, 0, 0, px(10))
        })
        if (message != null) body.addView(TextView(activity).apply {
            text = message
            textSize = 14f
            setTextColor(ThemeColors.textMuted)
            setPadding(0, 0, 0, px(10))
        }.also { messageView = it })
        // The caller's view is added as it is, with whatever layout params it carries.
        if (field != null) body.addView(field)
        items?.forEachIndexed { i, item ->
            body.addView(TextView(activity).apply {
                text = item
                textSize = 16f
                setTextColor(ThemeColors.textPrimary)
                setPadding(px(4), px(12), px(4), px(12))
                isClickable = true
                setOnClickListener(PositionClickListener(this@ActionDialog, i, 5))
            })
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(ThemeColors.surfaceDark); cornerRadius = px(18).toFloat() }
        }
        // With a web view the body does not scroll. The web view gets full width and 70% of the
        // screen height, for example 1400 px on a 2000 px screen.
        if (webView != null) {
            root.addView(body)
            root.addView(webView, LinearLayout.LayoutParams(-1, (activity.resources.displayMetrics.heightPixels * 0.7f).toInt()))
        } else {
            // A height of 0 with weight 1 gives the scroll view the space left after the button
            // row.
            root.addView(ScrollView(activity).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        if (primary != null || secondary != null) {
            val buttons = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(px(12), 0, px(12), px(10))
            }
            // The secondary button is added first, so under END gravity it sits to the left of the
            // primary one.
            if (secondary != null) buttons.addView(Button(activity).apply {
                text = secondary
                setTextColor(ThemeColors.textMuted)
                setBackgroundColor(Color.TRANSPARENT)
                setOnClickListener { dismiss() }
            })
            if (primary != null) buttons.addView(Button(activity).apply {
                text = primary
                setTextColor(ThemeColors.white)
                background = GradientDrawable().apply { setColor(ThemeColors.accent); cornerRadius = px(12).toFloat() }
                setOnClickListener {
                    // The callback runs before dismiss and receives BUTTON_POSITIVE as its second
                    // argument.
                    onPrimary?.invoke(this@ActionDialog, DialogInterface.BUTTON_POSITIVE)
                    dismiss()
                }
            }.also { primaryButton = it })
            root.addView(buttons)
        }
        setContentView(root)
        // A transparent window background lets the rounded corners of the surface show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is 90% of the screen width, for example 972 px on a 1080 px screen, and its
        // height wraps the content.
        window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.9f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
